// Stand-in for Google's sign-in, for tests and the start command; it is not Google's code.
// Its sign-in screen answers the app's sign-in Intent with an authorization code for a user, and its
// token endpoint (POST /token, standing for https://oauth2.googleapis.com/token) exchanges a code that
// it issued, once, with the right client id and secret, for an access token. Anything else gets HTTP
// 400 and an error body. It listens on this machine only; start() points the app's HTTP client at it.
package stubs

import android.app.Activity
import android.content.Intent
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.network.HttpClientProvider
import yo.app.MainActivity
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class GoogleSignInStub(private val clientId: String, private val clientSecret: String) : Dispatcher() {
    private val server = MockWebServer()
    private val codes = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()

    fun start(): GoogleSignInStub {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
        HttpClientProvider.redirects["oauth2.googleapis.com"] = server.url("/").toString()
        return this
    }

    /** The sign-in screen: the user signs in, and the screen gives the app this code. */
    fun issueCode(user: String): String = UUID.randomUUID().toString().also { codes[it] = user }

    /** Whose access token this is, for the comments server; null for one never issued. */
    fun userOf(accessToken: String): String? = accessTokens[accessToken]

    /** Answers the sign-in Intent that the activity started last with a code for the user. */
    fun answerSignIn(activity: Activity, user: String) {
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "No sign-in was asked for" }
        check(started.intent.action == MainActivity.ACTION_GOOGLE_SIGN_IN)
        val result = Intent().putExtra(MainActivity.EXTRA_AUTH_CODE, issueCode(user))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.requestUrl?.encodedPath != "/token") return error(404, "not_found")
        val form = request.body.readUtf8().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        if (form["grant_type"] != "authorization_code") return error(400, "unsupported_grant_type")
        if (form["client_id"] != clientId || form["client_secret"] != clientSecret) return error(400, "invalid_client")
        // A code here stays valid until it is exchanged, unlike Google's authorization codes,
        // which expire after a short time.
        val user = codes.remove(form["code"]) ?: return error(400, "invalid_grant")
        val token = UUID.randomUUID().toString()
        // This access token never expires and userOf keeps answering for it, whatever expires_in
        // says. Google's access tokens stop working after that time.
        accessTokens[token] = user
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody("""{"access_token":"$token","expires_in":3599,"token_type":"Bearer"}""")
    }

    private fun error(status: Int, error: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody("""{"error":"$error"}""")
}
