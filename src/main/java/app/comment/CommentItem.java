/*
 * Mutable holder for one displayed comment and its nested replies, filled in through setters while
 * the comment tree is built. Replies start as a read-only empty list. addReply appends in place
 * when the list is mutable and otherwise swaps in a grown copy, while setReplies stores whatever
 * list it is given.
 */
package app.comment;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.TypeIntrinsics;

public final class CommentItem {
    private String name = "Vasja Pupkin";
    /**
     * Kotlin's empty list counts as read-only, so the first addReply on a fresh item always takes
     * the copying path.
     */
    private List<CommentItem> replies = CollectionsKt.emptyList();
    private String commentHex = "";
    private CommentPermissions permissions = new CommentPermissions(false, true);
    private CharSequence text = "";

    public final void addReply(CommentItem item) {
        List<CommentItem> list = this.replies;
        if (TypeIntrinsics.isMutableList(list)) {
            list.add(item);
            return;
        }
        // The current list is read-only, so replace it with a mutable copy.
        ArrayList<CommentItem> arrayList = new ArrayList<>(this.replies.size() + 1);
        arrayList.addAll(list);
        arrayList.add(item);
        this.replies = arrayList;
    }

    public final String getCommentHex() {
        return this.commentHex;
    }

    public final String getName() {
        return this.name;
    }

    public final CommentPermissions getPermissions() {
        return this.permissions;
    }

    public final List<CommentItem> getReplies() {
        return this.replies;
    }

    public final CharSequence getText() {
        return this.text;
    }

    public final void setCommentHex(String commentHex) {
        this.commentHex = commentHex;
    }

    // The creation time is not stored.
    public final void setCreationTime(long time) {
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setPermissions(CommentPermissions commentPermissions) {
        this.permissions = commentPermissions;
    }

    /**
     * Keeps the given list itself, so later additions to that list, such as those CommentMapper
     * makes while building a tree, show up here.
     */
    public final void setReplies(List<CommentItem> list) {
        this.replies = list;
    }

    public final void setText(CharSequence charSequence) {
        this.text = charSequence;
    }
}
