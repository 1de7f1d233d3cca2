/*
 * Talks to the comments server through one shared object: each method builds a string map with
 * body, which always adds the commenter token, and runs the call synchronously through call, where
 * transport errors and non-2xx answers become null. signInWithGoogleToken sets the token that
 * every later call acts under, requestComments keeps the last place's tree, and postComment
 * patches that tree.
 */
package app.comment

import app.auth.google.JsonConfig
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import common.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Call
import retrofit2.Retrofit
import rs.lib.mp.network.HttpClientProvider
import yo.comments.api.commento.CommentoService
import yo.comments.api.commento.model.Commenter
import java.io.IOException

/**
 * The comments of places, kept by a comments server that speaks the Commento API, and the commenter
 * signed in to it. Calls block, but for deleteComment. A failed call answers null or false.
 */
object CommentsRepository {
    private const val TAG = "CommentsRepository"
    private const val DOMAIN = "landscape.example"
    private const val ROOT = "root"

    /**
     * Shares the app-wide OkHttpClient, so HttpClientProvider.redirects can point these calls at
     * another server.
     */
    private val service: CommentoService = Retrofit.Builder()
        .client(HttpClientProvider.client)
        .baseUrl("https://comments.landscape.example/api/")
        .addConverterFactory(Json(builderAction = JsonConfig).asConverterFactory("application/json".toMediaType()))
        .build()
        .create(CommentoService::class.java)

    @Volatile
    private var commenterToken: String? = null

    @Volatile
    var currentCommenter: Commenter? = null
        private set

    /**
     * The place that comments belongs to; only a successful requestComments sets it.
     */
    private var commentsPlaceId = ""

    /** The root items of the place requested last, with the comments posted to it since. */
    var comments: MutableList<CommentItem> = ArrayList()
        private set

    fun isSignedIn(): Boolean = commenterToken != null

    fun refreshCommenter(): Commenter? {
        currentCommenter = call(service.self(body()))?.takeIf { it.success }?.commenter
        return currentCommenter
    }

    fun requestComments(placeId: String): List<CommentItem>? {
        val response = call(service.listComments(body("domain" to DOMAIN, "path" to "/l/$placeId")))
        if (response == null || !response.success) return null
        CommentMapper.INSTANCE.setModeratorMode(response.isModerator)
        // A failed request returns before this line, so the previous place's tree and
        // commentsPlaceId stay together.
        comments = CommentMapper.INSTANCE.buildCommentTree(response.comments, response.commenters)
        commentsPlaceId = placeId
        return comments
    }

    /** A reply when parentHex is a comment's hex. */
    fun postComment(placeId: String, message: String, parentHex: String = ROOT): CommentItem? {
        // Without a known commenter nothing is posted, since the new item needs its author.
        val commenter = currentCommenter ?: refreshCommenter() ?: return null
        val fields = arrayOf("domain" to DOMAIN, "path" to "/l/$placeId", "parentHex" to parentHex, "markdown" to message)
        val response = call(service.newComment(body(*fields)))
        if (response == null || !response.success) return null
        val item = CommentMapper.INSTANCE.fromNewResponse(commenter, response)
        // Only the tree of the place requested last is patched. A reply whose parent findItem
        // can't find is still returned, but it is attached nowhere.
        if (placeId == commentsPlaceId) {
            if (parentHex == ROOT) comments.add(item) else findItem(comments, parentHex)?.addReply(item)
        }
        return item
    }

    suspend fun deleteComment(commentHex: String): Boolean = withContext(Dispatchers.IO) {
        call(service.deleteComment(body("commentHex" to commentHex)))?.success == true
    }

    /** Answers the comments server's commenter token, kept until signOut, or null when refused. */
    fun signInWithGoogleToken(accessToken: String): String? {
        val token = call(service.googleLogin(body("accessToken" to accessToken)))
            ?.takeIf { it.success }?.commenterToken ?: return null
        // Stored before refreshCommenter so the self request runs as the new commenter; a refused
        // login keeps any earlier token.
        commenterToken = token
        refreshCommenter()
        return token
    }

    fun signOut() {
        commenterToken = null
        currentCommenter = null
    }

    private fun body(vararg fields: Pair<String, String>): Map<String, String> =
        mapOf("commenterToken" to (commenterToken ?: "anonymous"), *fields)

    /**
     * Blocks the calling thread. Retrofit's body() is null for a non-2xx status, and an
     * IOException is logged with the request URL, so both cases return null.
     */
    private fun <T> call(call: Call<T>): T? = try {
        call.execute().body()
    } catch (e: IOException) {
        Logger.log(TAG, "${call.request().url}: $e")
        null
    }

    /**
     * Depth-first in list order: an item is checked before its replies, and the first match wins.
     */
    private fun findItem(items: List<CommentItem>, commentHex: String): CommentItem? =
        items.firstNotNullOfOrNull { if (it.commentHex == commentHex) it else findItem(it.replies, commentHex) }
}
