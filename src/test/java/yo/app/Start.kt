/*
 * start brings up GoogleSignInStub and CommentsServerStub, opens MainActivity on the place given
 * by the placeId system property ("1" when unset), waits for its comments and prints the screen as
 * text. screen turns the view tree into one line per visible text, marking radio state and
 * progress bars.
 */
package yo.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.comment.CommentsViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CommentsServerStub
import stubs.GoogleSignInStub

/**
 * The README's start command: runs the launcher Activity under Robolectric, the host here, with the
 * stand-ins from stubs/ running, and prints what its screen shows. Not a test: Surefire runs it only
 * when named.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val google = GoogleSignInStub(app.getString(R.string.google_client_id), app.getString(R.string.google_client_secret)).start()
        // Its reference isn't kept; the server only has to be running.
        CommentsServerStub(google::userOf).start()
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PLACE_ID, System.getProperty("placeId", "1"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProviders.of(activity)[CommentsViewModel::class.java]
        waitUntil { viewModel.getCommentItems().value != null }
        println("=== The screen of ${activity.javaClass.name}, place ${viewModel.getPlaceId()}:")
        print(screen(activity.window.decorView))
    }

    /**
     * Depth-first. A view that isn't VISIBLE hides its whole subtree. CompoundButton is tested
     * before TextView because it is one, so a checked radio prints "(x) name". Empty texts print
     * nothing.
     */
    private fun screen(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is ViewGroup -> (0 until view.childCount).joinToString("") { screen(view.getChildAt(it)) }
        view is CompoundButton -> (if (view.isChecked) "(x) " else "( ) ") + view.text + "\n"
        view is TextView -> if (view.text.isEmpty()) "" else view.text.toString() + "\n"
        view is ProgressBar -> "[progress]\n"
        else -> ""
    }
}
