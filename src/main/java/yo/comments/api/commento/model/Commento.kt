/*
 * Kotlin serialization models of the server's answers. Every field that an answer may omit has a
 * default, so a sparse answer still parses, and success defaults to false, so an answer without it
 * counts as failed.
 */
package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

/** parentHex is "root" for a top-level comment; creationDate is "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC. */
@Serializable
class Comment(
    val commentHex: String,
    val commenterHex: String,
    val markdown: String = "",
    val html: String = "",
    val parentHex: String = "root",
    val creationDate: String = "",
) {
    /**
     * Compares with the same "root" marker that CommentsRepository posts as parentHex for
     * top-level comments.
     */
    val isRoot: Boolean
        get() = parentHex == "root"
}

@Serializable
class Commenter(val commenterHex: String, val name: String? = null)

@Serializable
class NewCommentResponse(val success: Boolean = false, val commentHex: String = "", val html: String = "")

/** The answer to comment/list: the place's comments, their commenters by hex, and whether the caller moderates. */
@Serializable
class CommentListResponse(
    val success: Boolean = false,
    val comments: List<Comment> = emptyList(),
    val commenters: Map<String, Commenter> = emptyMap(),
    val isModerator: Boolean = false,
)

@Serializable
class CommenterResponse(val success: Boolean = false, val commenter: Commenter? = null)

@Serializable
class LoginResponse(val success: Boolean = false, val commenterToken: String? = null)

@Serializable
class SuccessResponse(val success: Boolean = false)
