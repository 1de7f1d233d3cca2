/*
 * Drives the comments features end to end. setUp starts GoogleSignInStub and CommentsServerStub,
 * seeds place 42 with First by Alice, Bob's reply to it and Second, then opens MainActivity on
 * that place and waits for the tree. The tests act through CommentsViewModel or the reply editor's
 * views, then check the callbacks and what CommentsServerStub ended up storing.
 */
package app.comment

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.auth.google.GoogleWebClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CommentsServerStub
import stubs.GoogleSignInStub
import yo.app.MainActivity
import yo.app.R
import yo.app.waitUntil
import yo.host.ui.landscape.livedata.state.CommentStatus

/** The comments jobs, from the start Activity against the stand-ins of Google's sign-in and the comments server. */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clientId = app.getString(R.string.google_client_id)
    private val clientSecret = app.getString(R.string.google_client_secret)
    private lateinit var google: GoogleSignInStub
    private lateinit var server: CommentsServerStub
    private lateinit var activity: MainActivity
    private lateinit var viewModel: CommentsViewModel

    @Before
    fun setUp() {
        google = GoogleSignInStub(clientId, clientSecret).start()
        // The server resolves access tokens through google::userOf, so a user signed in through
        // GoogleSignInStub is known to it.
        server = CommentsServerStub(google::userOf).start()
        val alice = server.addCommenter("Alice")
        val first = server.addComment("/l/42", alice, "First")
        server.addComment("/l/42", server.addCommenter("Bob"), "Reply", parentHex = first)
        server.addComment("/l/42", alice, "Second")
        // CommentsRepository is a shared object, so each test first drops any sign-in it may hold.
        CommentsRepository.signOut()
        // Place "42" becomes the path /l/42, which the comments were seeded under.
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PLACE_ID, "42")
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        viewModel = ViewModelProviders.of(activity)[CommentsViewModel::class.java]
        waitUntil { viewModel.getCommentItems().value != null }
    }

    /**
     * reauthorize makes the Activity start the sign-in screen, and answerSignIn answers it as
     * user. The wait ends once refreshCommenter has fetched that commenter.
     */
    private fun signIn(user: String) {
        viewModel.reauthorize()
        google.answerSignIn(activity, user)
        waitUntil { CommentsRepository.currentCommenter?.name == user }
    }

    @Test
    fun loadsThePlaceCommentsAsATree() {
        val items = viewModel.getCommentItems().value!!
        // Only the roots appear at top level, and a signed-out viewer may edit nothing.
        assertEquals(listOf("First", "Second"), items.map { it.text.toString() })
        assertEquals("Bob", items[0].replies.single().name)
        assertFalse(items[0].permissions.canEdit)
    }

    @Test
    fun postsAfterSignInThenWhileSignedIn() {
        val statuses = ArrayList<CommentStatus>()
        val added = ArrayList<Pair<Int, CommentItem>>()
        viewModel.setOnSecondaryStatus { statuses.add(it) }
        viewModel.setOnReplyAdded { index, item -> added.add(index to item) }

        // Sending while signed out asks for sign-in first; the post goes out after that answer, so
        // one answerSignIn yields the item.
        viewModel.sendCommentFromUser("Hello")
        google.answerSignIn(activity, "Carol")
        waitUntil { added.size == 1 }
        // The view model reports this top-level comment with index -1.
        assertEquals(-1, added[0].first)
        assertEquals("Carol", added[0].second.name)
        assertEquals("Hello", added[0].second.text.toString())
        assertEquals(listOf(CommentStatus.PROGRESS, CommentStatus.SUCCESS), statuses)

        viewModel.sendCommentFromUser("Again")
        waitUntil { added.size == 2 }
        // The second send, made while signed in, starts no sign-in screen.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // The server keeps both posts, in order, after the three seeded comments.
        assertEquals(listOf("First", "Reply", "Second", "Hello", "Again"), server.comments.map { it.markdown })
    }

    @Test
    fun repliesThroughTheReplyEditor() {
        signIn("Alice")
        // Row 1 of the flattened list is Bob's reply, so the editor addresses Bob.
        viewModel.onCommentClick(1)
        assertEquals("Reply to Bob", activity.findViewById<TextView>(R.id.to).text.toString())
        val editControl = activity.findViewById<View>(R.id.edit_control)
        val edit = activity.findViewById<EditText>(R.id.edit)
        val send = activity.findViewById<View>(R.id.button)
        assertEquals(View.VISIBLE, editControl.visibility)
        // Blank text counts as empty and keeps send disabled.
        edit.setText("  ")
        assertFalse(send.isEnabled)
        edit.setText("Thanks")
        assertTrue(send.isEnabled)

        synchronized(server) { // the server answers once this block ends
            send.performClick()
            shadowOf(activity.mainLooper).idle()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
            assertEquals(View.GONE, send.visibility)
        }
        waitUntil { editControl.visibility == View.GONE }
        val reply = server.comments.last()
        assertEquals("Thanks", reply.markdown)
        // server.comments[1] is Bob's reply, so the new reply nests under it.
        assertEquals(server.comments[1].hex, reply.parentHex)
    }

    @Test
    fun showsErrorWhenTheReplyIsRefused() {
        signIn("Alice")
        viewModel.onCommentClick(1)
        // Clearing the server's comments removes the reply's parent, so the server refuses the
        // post.
        server.comments.clear()
        activity.findViewById<EditText>(R.id.edit).setText("Thanks")
        activity.findViewById<View>(R.id.button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Error" }
        // After a refusal the editor stays open.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.edit_control).visibility)
    }

    @Test
    fun deletesTheSelectedComment() {
        signIn("Alice")
        val events = ArrayList<String>()
        viewModel.setOnCommentAdded { index, _ -> events.add("added $index") }
        viewModel.setOnItemUpdated { events.add("updated $it") }
        // Row 2 is Second. Deleting it reports only an update of row 2 and no added row.
        viewModel.selectItem(2)
        viewModel.deleteSelectedComment()
        waitUntil { viewModel.getSendingState().value == false }
        assertEquals(listOf("First", "Reply"), server.comments.map { it.markdown })
        assertEquals(listOf("updated 2"), events)
    }

    @Test
    fun moderatorEditsOwnCommentsAndFlagsOthers() {
        // Mod is added before signing in, so the server knows that user as a moderator.
        server.addCommenter("Mod", moderator = true)
        signIn("Mod")
        server.addComment("/l/42", CommentsRepository.currentCommenter!!.commenterHex, "Moderated")
        // A reload picks up the comment that was added directly on the server.
        viewModel.retryCommentsRequest()
        waitUntil { viewModel.getCommentItems().value!!.size == 3 }
        val items = viewModel.getCommentItems().value!!
        // The rows are the three roots: the moderator edits only its own comment and flags only
        // the others'.
        assertEquals(listOf(false, false, true), items.map { it.permissions.canEdit })
        assertEquals(listOf(true, true, false), items.map { it.permissions.canFlag })

        val updated = ArrayList<Int>()
        viewModel.setOnItemUpdated { updated.add(it) }
        viewModel.signOutAndRefreshItems()
        assertEquals(listOf(3), updated) // the row of "Moderated", after Bob's reply to "First"
    }

    @Test
    fun copiesALinkToTheComment() {
        // Row 1 is Bob's reply; the clip names it by its quoted text, the place path with the
        // comment's hex as anchor, and its author.
        viewModel.copyCommentLink(1)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Bad comment", clip.description.label)
        val text = clip.getItemAt(0).text.toString()
        assertTrue(text, text.contains("\"Reply\"") && text.contains("/l/42#commento-${server.comments[1].hex}"))
        assertTrue(text, text.contains("Author: Bob"))
    }

    @Test
    fun signOutDropsTheSignIn() {
        signIn("Alice")
        viewModel.signOutAndRefreshItems()
        waitUntil { viewModel.getSignedIn().value == false }
        assertFalse(CommentsRepository.isSignedIn())
        assertNull(CommentsRepository.currentCommenter)
    }

    @Test
    fun listenersGoWithTheirViews() {
        val fragments = activity.supportFragmentManager
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.reply_container)!!).commitNow()
        // With the reply editor removed, a comment click must still run without failing.
        viewModel.onCommentClick(1)
        viewModel.setOnReplyAdded { _, _ -> }
        // Clearing the store clears the view model, which must drop its listeners.
        activity.viewModelStore.clear()
        assertNull(viewModel.getOnReplyAdded())
    }

    @Test
    fun exchangesACodeForATokenOnce() {
        val client = GoogleWebClient()
        val code = google.issueCode("Alice")
        // A wrong secret gets null, yet the code still works with the right secret after it, and
        // the same code is refused once it has been used.
        assertNull(client.fetchToken(clientId, "wrong", code))
        val token = client.fetchToken(clientId, clientSecret, code)
        assertNotNull(token)
        assertEquals("Alice", google.userOf(token!!.accessToken))
        assertNull(client.fetchToken(clientId, clientSecret, code))
    }
}
