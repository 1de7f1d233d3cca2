// Stand-in for the comments server, which speaks the Commento API, for tests and the start command; it
// is not Commento's code. It answers POST /api/comment/list, comment/new, comment/delete,
// commenter/self and oauth/google/token (a Google access token, checked with the Google stand-in, for a
// commenter token), keeping comments in memory per domain and path and commenters by hex. Only a
// comment's author or a moderator deletes it; unknown tokens are refused. It listens on this machine
// only; start() points the app's HTTP client at it.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import rs.lib.mp.network.HttpClientProvider
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class CommentsServerStub(private val googleUserOf: (String) -> String?) : Dispatcher() {
    class Commenter(val hex: String, val name: String, val moderator: Boolean)

    class Comment(
        val hex: String, val domain: String, val path: String, val commenterHex: String,
        val parentHex: String, val markdown: String, val html: String, val creationDate: String,
    )

    private val server = MockWebServer()
    private val commenters = HashMap<String, Commenter>()
    private val tokens = HashMap<String, String>()
    /** Every comment, in the order of posting. */
    val comments: MutableList<Comment> = ArrayList()

    fun start(): CommentsServerStub {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
        HttpClientProvider.redirects["comments.landscape.example"] = server.url("/").toString()
        return this
    }

    @Synchronized
    fun addCommenter(name: String, moderator: Boolean = false): String =
        (commenters.values.find { it.name == name } ?: Commenter(hex(), name, moderator).also { commenters[it.hex] = it }).hex

    /** Adds a comment, as comment/new does, and answers its hex. */
    @Synchronized
    fun addComment(path: String, commenterHex: String, markdown: String, parentHex: String = "root", domain: String = "landscape.example"): String {
        // The HTML is only the escaped markdown wrapped in one paragraph, unlike Commento, which
        // renders the Markdown.
        val html = "<p>" + markdown.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>"
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return hex().also { comments.add(Comment(it, domain, path, commenterHex, parentHex, markdown, html, date.format(Date()))) }
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = Json.parseToJsonElement(request.body.readUtf8().ifEmpty { "{}" }).jsonObject
        val field = { name: String -> body[name]?.jsonPrimitive?.content.orEmpty() }
        val token = field("commenterToken")
        if (token != "anonymous" && token !in tokens) return fail("unknown commenterToken")
        val caller = commenters[tokens[token]]
        return when (request.requestUrl?.encodedPath) {
            "/api/comment/list" -> {
                val page = comments.filter { it.domain == field("domain") && it.path == field("path") }
                answer {
                    putJsonArray("comments") {
                        page.forEach { add(buildJsonObject {
                            put("commentHex", it.hex); put("commenterHex", it.commenterHex); put("markdown", it.markdown)
                            put("html", it.html); put("parentHex", it.parentHex); put("creationDate", it.creationDate)
                        }) }
                    }
                    putJsonObject("commenters") {
                        page.map { commenters.getValue(it.commenterHex) }.forEach { put(it.hex, commenterJson(it)) }
                    }
                    put("isModerator", caller?.moderator == true)
                }
            }
            "/api/comment/new" -> {
                caller ?: return fail("sign in to comment")
                val parentHex = field("parentHex")
                if (parentHex != "root" && comments.none { it.hex == parentHex && it.path == field("path") }) return fail("no such parent")
                val hex = addComment(field("path"), caller.hex, field("markdown"), parentHex, field("domain"))
                answer { put("commentHex", hex); put("html", comments.last().html) }
            }
            "/api/comment/delete" -> {
                val comment = comments.find { it.hex == field("commentHex") } ?: return fail("no such comment")
                if (caller == null || (caller.hex != comment.commenterHex && !caller.moderator)) return fail("not allowed")
                comments.remove(comment)
                answer {}
            }
            "/api/commenter/self" -> {
                val self = caller ?: return fail("not signed in")
                answer { put("commenter", commenterJson(self)) }
            }
            "/api/oauth/google/token" -> {
                val user = googleUserOf(field("accessToken")) ?: return fail("invalid access token")
                val commenterToken = hex()
                tokens[commenterToken] = addCommenter(user)
                answer { put("commenterToken", commenterToken) }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun commenterJson(commenter: Commenter) =
        buildJsonObject { put("commenterHex", commenter.hex); put("name", commenter.name) }

    private fun answer(fields: JsonObjectBuilder.() -> Unit) =
        json(buildJsonObject { put("success", true); fields() })

    private fun fail(message: String) = json(buildJsonObject { put("success", false); put("message", message) })

    private fun json(body: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun hex() = UUID.randomUUID().toString().replace("-", "")
}
