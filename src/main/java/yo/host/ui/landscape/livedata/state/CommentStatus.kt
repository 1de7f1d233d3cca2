/*
 * The stages of sending a comment, reported as PROGRESS, then SUCCESS or ERROR.
 */
package yo.host.ui.landscape.livedata.state

enum class CommentStatus {
    PROGRESS,
    SUCCESS,
    ERROR
}
