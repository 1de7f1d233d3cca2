/*
 * Converts Commento API comments into CommentItem trees and builds single items for freshly posted
 * comments. buildCommentTree makes one pass over a flat list and resolves each author through the
 * commenters map. It links replies to parents through shared per-parent lists, so parents and
 * children may arrive in any order. A process-wide moderator flag decides whether permissions come
 * from the current commenter held by CommentsRepository.
 */
package app.comment;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.text.StringsKt;

import rs.lib.mp.Clock;
import rs.lib.mp.time.TimeUtil;

import yo.comments.api.commento.model.Comment;
import yo.comments.api.commento.model.Commenter;
import yo.comments.api.commento.model.NewCommentResponse;

public final class CommentMapper {
    /**
     * Static and shared by all callers, so it must be set before buildCommentTree runs to affect
     * that tree.
     */
    private static boolean moderatorMode = false;
    public static final CommentMapper INSTANCE = new CommentMapper();

    private CommentMapper() {
    }

    /**
     * Returns only root items, with every reply reachable through its ancestors. A reply whose
     * parent never appears in the list is left out of the result.
     */
    public final List<CommentItem> buildCommentTree(List<Comment> list, Map<String, Commenter> commenters) {
        ArrayList<CommentItem> comments = new ArrayList<CommentItem>();
        HashMap<String, CommentItem> commentsMap = new HashMap<String, CommentItem>();
        HashMap<String, ArrayList<CommentItem>> replyComments = new HashMap<String, ArrayList<CommentItem>>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        for (Comment comment : list) {
            CommentItem item = new CommentItem();
            Commenter commenter = commenters.get(comment.getCommenterHex());
            // An author missing from the map, or one with no name, aborts the whole build.
            if (commenter == null || commenter.getName() == null) {
                throw new IllegalStateException("Commenter NOT found");
            }
            item.setName(commenter.getName());
            item.setText(comment.getMarkdown());
            item.setCommentHex(comment.getCommentHex());
            // Outside moderator mode, or with no current commenter, the item keeps its default
            // permissions.
            if (CommentMapper.moderatorMode) {
                Commenter currentCommenter = CommentsRepository.INSTANCE.getCurrentCommenter();
                if (currentCommenter != null) {
                    boolean isOwnComment = Objects.equals(currentCommenter.getCommenterHex(), comment.getCommenterHex());
                    boolean isOtherUsersComment = !Objects.equals(currentCommenter.getCommenterHex(), comment.getCommenterHex());
                    item.setPermissions(new CommentPermissions(isOwnComment, isOtherUsersComment));
                }
            }
            // Markdown takes priority, and the HTML is rendered, compact and trimmed, only when
            // the markdown is empty.
            if (item.getText().length() == 0 && comment.getHtml().length() > 0) {
                Spanned html = HtmlCompat.fromHtml(comment.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT);
                item.setText(StringsKt.trim(html));
            }
            String commentHex = comment.getCommentHex();
            commentsMap.put(commentHex, item);
            if (comment.isRoot()) {
                // An empty date skips parsing, while a date not matching the pattern is rethrown
                // unchecked and ends the build.
                if (comment.getCreationDate().length() > 0) {
                    Date date;
                    try {
                        date = dateFormat.parse(comment.getCreationDate());
                    } catch (ParseException e) {
                        throw sneakyThrow(e);
                    }
                    if (date == null) {
                        date = new Date(Clock.currentTimeMillis());
                    }
                    item.setCreationTime(date.getTime());
                }
                // Replies met before their root were collected under its hex, so the root adopts
                // that list here.
                ArrayList<CommentItem> result = replyComments.get(commentHex);
                if (result != null) {
                    item.setReplies(result);
                }
                comments.add(item);
            } else {
                String parentHex = comment.getParentHex();
                // Siblings share one list per parent hex. If replies B and C of parent A arrive in
                // that order, both land in the same list, and A sees them whether A came before,
                // between or after them.
                ArrayList<CommentItem> result = replyComments.get(parentHex);
                if (result == null) {
                    result = new ArrayList<CommentItem>();
                }
                result.add(item);
                replyComments.put(parentHex, result);
                CommentItem parentComment = commentsMap.get(parentHex);
                if (parentComment != null) {
                    parentComment.setReplies(result);
                }
                // A reply may already have replies of its own collected, and these attach here to
                // form nested threads.
                ArrayList<CommentItem> itemChildren = replyComments.get(item.getCommentHex());
                if (itemChildren != null) {
                    item.setReplies(itemChildren);
                }
            }
        }
        return comments;
    }

    /**
     * The author is taken as given rather than looked up. The permissions get the first flag on
     * and the second off, the same pattern buildCommentTree gives the current commenter's own
     * comments in moderator mode.
     */
    public final CommentItem fromNewResponse(Commenter commenter, NewCommentResponse response) {
        CommentItem item = new CommentItem();
        item.setName(commenter.getName());
        item.setCommentHex(response.getCommentHex());
        item.setText("");
        if (response.getHtml().length() > 0) {
            Spanned html = HtmlCompat.fromHtml(response.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT);
            item.setText(StringsKt.trim(html));
        }
        item.setPermissions(new CommentPermissions(true, false));
        item.setCreationTime(TimeUtil.now());
        return item;
    }

    public final void setModeratorMode(boolean on) {
        moderatorMode = on;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
