/*
 * Builds the start screen. onCreate fills the weather list, wires the comments view model's
 * callbacks to toasts, the clipboard and signIn, and then loads comments when the Intent names a
 * place. Signing in is a round trip: signIn starts the sign-in screen, and onActivityResult takes
 * its code, exchanges it off the main thread and hands the access token to the view model.
 */
package yo.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.google.GoogleWebClient
import app.comment.CommentsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.i18n.Localization
import ui.reply.ReplyFragment
import yo.host.ui.weather.LocationListItem
import yo.host.ui.weather.ProviderListItem
import yo.host.ui.weather.TextItem
import yo.host.ui.weather.WeatherListAdapter
import java.io.IOException

/**
 * The start: the weather-provider list with the reply editor over it, and the comments of the place
 * that the Intent names in EXTRA_PLACE_ID. Signs in with Google when the comments ask for it.
 */
class MainActivity : FragmentActivity() {
    companion object {
        const val EXTRA_PLACE_ID = "placeId"

        /** Google's sign-in screen; it answers an authorization code in EXTRA_AUTH_CODE. */
        const val ACTION_GOOGLE_SIGN_IN = "yo.app.action.GOOGLE_SIGN_IN"
        const val EXTRA_AUTH_CODE = "authCode"
        /**
         * Matches the result of signIn in onActivityResult; results with any other request code
         * are ignored.
         */
        private const val REQUEST_SIGN_IN = 1
    }

    private lateinit var viewModel: CommentsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        val list = findViewById<RecyclerView>(R.id.weather_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = createWeatherListAdapter()

        viewModel = ViewModelProviders.of(this)[CommentsViewModel::class.java]
        viewModel.setOnMessage { message, duration -> Toast.makeText(this, message, duration).show() }
        viewModel.setOnCopyRequested { title, text ->
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(title, text))
        }
        // The callbacks are set before the first load, so a message or sign-in request raised by
        // loading can already reach this Activity.
        viewModel.setOnSignInRequired(::signIn)
        viewModel.setOnReauthorize(::signIn)
        // Without the extra no comments are requested, which is how MainActivityTest starts the
        // Activity.
        intent.getStringExtra(EXTRA_PLACE_ID)?.let {
            viewModel.setPlaceId(it)
            viewModel.loadCommentsIfNeeded()
        }
        // On recreation the fragment manager restores ReplyFragment by itself; adding it again
        // would stack a second editor in reply_container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.reply_container, ReplyFragment()).commit()
        }
    }

    private fun createWeatherListAdapter(): WeatherListAdapter {
        val adapter = WeatherListAdapter()
        adapter.addItem(TextItem(getString(R.string.weather_providers)))
        // The rows are a header, the providers with the first one selected, a second header, then
        // the stations.
        resources.getStringArray(R.array.weather_provider_names).forEachIndexed { i, name ->
            adapter.addItem(ProviderListItem(name).apply { setSelected(i == 0) })
        }
        adapter.addItem(TextItem(getString(R.string.weather_stations)))
        resources.getStringArray(R.array.weather_station_names).forEach { adapter.addItem(LocationListItem(it)) }
        // The cast holds only while station rows alone report to this listener; the selecting
        // itself is left to the adapter.
        adapter.stationClickListener = { adapter.selectItem(adapter.getItem(it) as LocationListItem) }
        return adapter
    }

    private fun signIn() {
        startActivityForResult(Intent(ACTION_GOOGLE_SIGN_IN), REQUEST_SIGN_IN)
    }

    /** Exchanges the sign-in screen's authorization code for an access token, and signs the comments in with it. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val code = data?.getStringExtra(EXTRA_AUTH_CODE)
        // Returns unless this is our sign-in request, it succeeded and it carried a code; a
        // cancelled sign-in shows no message.
        if (requestCode != REQUEST_SIGN_IN || resultCode != RESULT_OK || code == null) return
        val clientId = getString(R.string.google_client_id)
        val clientSecret = getString(R.string.google_client_secret)
        // Runs on the main dispatcher, so the toast and the view-model call happen on the UI
        // thread; only the token exchange moves to IO.
        GlobalScope.launch(Dispatchers.Main) {
            val token = withContext(Dispatchers.IO) {
                try {
                    GoogleWebClient().fetchToken(clientId, clientSecret, code)
                } catch (e: IOException) {
                    null
                }
            }
            if (token != null) {
                viewModel.onSignInSuccess(token.accessToken)
            } else {
                Toast.makeText(this@MainActivity, Localization.translate("Sign-in failed"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
