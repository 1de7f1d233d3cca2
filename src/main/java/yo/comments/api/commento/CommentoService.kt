/*
 * Declares the server's POST endpoints for Retrofit. Each returns a Call that CommentsRepository
 * executes synchronously, and every body is a flat string map built there.
 */
package yo.comments.api.commento

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.CommenterResponse
import yo.comments.api.commento.model.LoginResponse
import yo.comments.api.commento.model.NewCommentResponse
import yo.comments.api.commento.model.SuccessResponse

/** The comments server's API. Each body carries "commenterToken", "anonymous" when signed out. */
interface CommentoService {
    /** Body: domain, path. */
    @POST("comment/list")
    fun listComments(@Body body: Map<String, String>): Call<CommentListResponse>

    /** Body: domain, path, parentHex, markdown. */
    @POST("comment/new")
    fun newComment(@Body body: Map<String, String>): Call<NewCommentResponse>

    /** Body: commentHex. */
    @POST("comment/delete")
    fun deleteComment(@Body body: Map<String, String>): Call<SuccessResponse>

    /**
     * Body: only the commenter token; answers which commenter that token belongs to.
     */
    @POST("commenter/self")
    fun self(@Body body: Map<String, String>): Call<CommenterResponse>

    /** Body: accessToken, a Google access token; answers a commenter token. */
    @POST("oauth/google/token")
    fun googleLogin(@Body body: Map<String, String>): Call<LoginResponse>
}
