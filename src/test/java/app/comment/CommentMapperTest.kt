/*
 * Checks buildCommentTree on hand-made lists: how replies find their parents in any order, which
 * of markdown and html becomes the text, and the failure on an unknown commenter.
 */
package app.comment

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.comments.api.commento.model.Comment
import yo.comments.api.commento.model.Commenter

@RunWith(RobolectricTestRunner::class)
class CommentMapperTest {
    private val commenters = mapOf("ann" to Commenter("ann", "Ann"))

    @Before
    fun setUp() {
        // The mapper is one shared instance, so each test starts with moderator mode off, whatever
        // ran before it.
        CommentMapper.INSTANCE.setModeratorMode(false)
    }

    /**
     * markdown defaults to the hex, so each row's text names its comment.
     */
    private fun comment(hex: String, parentHex: String = "root", markdown: String = hex, html: String = "") =
        Comment(hex, "ann", markdown, html, parentHex, "2026-12-01T10:00:00.000Z")

    @Test
    fun attachesRepliesBeforeAndAfterTheirParentAndDropsOrphans() {
        val list = listOf(
            comment("early", parentHex = "a"), comment("nested", parentHex = "early"), comment("a"),
            comment("late", parentHex = "a"), comment("orphan", parentHex = "gone"), comment("b"),
        )
        // Traced: early and late hang under a, even though early comes before its parent; nested
        // hangs under early; orphan's parent is absent, so it is dropped; the roots keep list
        // order a, b.
        val roots = CommentMapper.INSTANCE.buildCommentTree(list, commenters)
        assertEquals(listOf("a", "b"), roots.map { it.commentHex })
        assertEquals(listOf("early", "late"), roots[0].replies.map { it.commentHex })
        assertEquals(listOf("nested"), roots[0].replies[0].replies.map { it.commentHex })
        assertEquals("Ann", roots[0].name)
    }

    @Test
    fun usesHtmlOnlyWhenMarkdownIsEmpty() {
        val list = listOf(comment("a", markdown = "", html = "<p>Hi <b>there</b></p>"), comment("b", html = "<p>ignored</p>"))
        val roots = CommentMapper.INSTANCE.buildCommentTree(list, commenters)
        // Empty markdown falls back to html with its tags stripped; non-empty markdown wins over
        // html.
        assertEquals("Hi there", roots[0].text.toString())
        assertEquals("b", roots[1].text.toString())
    }

    @Test(expected = IllegalStateException::class)
    fun throwsOnMissingCommenter() {
        CommentMapper.INSTANCE.buildCommentTree(listOf(Comment("a", "nobody")), commenters)
    }
}
