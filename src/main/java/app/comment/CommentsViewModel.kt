/*
 * Holds the comment screen state for one place and runs every network step through
 * CommentsRepository: loading the commenter and the comment list, posting comments and replies,
 * deleting, signing in and out. Results reach the UI two ways: LiveData-style values the screen
 * observes, and callbacks it registers through the setters. loadCommentsIfNeeded chooses between
 * reusing the loaded list, fetching the commenter first or fetching comments directly, and every
 * load ends in applyComments. Rows are addressed by their position in a depth-first walk over
 * comments and their replies, which findItemAt and indexOfItem convert to and from items.
 * setPlaceId must run before any comment request.
 */
package app.comment

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.i18n.Localization
import yo.comments.api.commento.model.Commenter
import yo.host.ui.landscape.livedata.ObservableValue
import yo.host.ui.landscape.livedata.state.CommentStatus

class CommentsViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = CommentsRepository
    /**
     * Each callback is set through a setter, called with ?.invoke so an unset one is skipped, and
     * cleared in onCleared.
     */
    private var onCommentSelected: ((CommentItem) -> Unit)? = null
    private var onMessage: ((message: String, duration: Int) -> Unit)? = null
    private var onReauthorize: (() -> Unit)? = null
    private var onLoadingChanged: ((Boolean) -> Unit)? = null
    private var onSignInRequired: (() -> Unit)? = null
    private var statusListener: ((CommentStatus) -> Unit)? = null

    private var secondaryStatusListener: ((CommentStatus) -> Unit)? = null
    private var onReplyAdded: ((index: Int, item: CommentItem) -> Unit)? = null
    private var onCommentAdded: ((index: Int, item: CommentItem) -> Unit)? = null
    private var onItemUpdated: ((index: Int) -> Unit)? = null
    private var onSelectionChanged: (() -> Unit)? = null
    private var onCopyRequested: ((title: String, text: CharSequence) -> Unit)? = null

    /**
     * Posted from repository.isSignedIn in loadCommentsIfNeeded, true from onSignInSuccess and
     * false after sign-out.
     */
    private val signedIn = MutableLiveData<Boolean>()
    /**
     * Posted true only when a load ends without a list and none was loaded before, and false once
     * a list arrives or a retry starts.
     */
    private val loading = MutableLiveData<Boolean>()
    /**
     * True while a commenter or comment fetch runs; loadCommentsIfNeeded reads it to avoid
     * starting a second fetch.
     */
    private val commenterLoading = ObservableValue<Boolean>()
    /**
     * True while a comment is posted, a comment is deleted or a sign-in token is exchanged.
     */
    private val sending = ObservableValue<Boolean>()
    private var placeId = ""
    /**
     * A depth-first row position, -1 until selectItem is called.
     */
    private var selectedIndex: Int = -1
    /**
     * A send held back while the user signs in; onSignInSuccess runs it once a token is obtained.
     */
    private var pendingRetry: (() -> Unit)? = null
    /**
     * Top-level comments only; replies sit nested in each item's replies list.
     */
    private val commentItems = ObservableValue<List<CommentItem>>()

    private var commenter: LiveData<Commenter> = ObservableValue()
    /**
     * Only the delete coroutine is kept here, so it is the only work onCleared cancels.
     */
    private var job: Job? = null

    /**
     * The comment request starts only after the commenter refresh returns non-null; a null result
     * or any exception ends the load through applyComments(null).
     */
    private fun loadCommenterInfoAndComments() {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            applyComments(null)
        }


        // GlobalScope work outlives the view model, but after onCleared its callbacks are null and
        // are skipped.
        GlobalScope.launch(Dispatchers.Main + exceptionHandler) {
            onLoadingChanged?.invoke(false)
            commenterLoading.postValue(true)
            val commenter = withContext(Dispatchers.IO) {
                repository.refreshCommenter()
            }

            if (commenter != null) {
                requestComments()
            } else {
                applyComments(null)
            }
        }
    }

    /**
     * A null result keeps any list already shown and flags loading only when there is none; either
     * way the busy state ends with onLoadingChanged(true).
     */
    private fun applyComments(result: List<CommentItem>?) {
        if (result == null) {
            if (commentItems.value == null) loading.postValue(true)
        } else {
            commentItems.postValue(result)
            loading.postValue(false)
        }

        onLoadingChanged?.invoke(true)
        commenterLoading.postValue(false)
    }

    private fun requestComments() {
        // Runs before the launch, so an empty placeId throws to the caller instead of reaching the
        // exception handler.
        check(placeId.isNotEmpty())

        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            applyComments(null)
        }

        GlobalScope.launch(Dispatchers.Main + exceptionHandler) {
            onLoadingChanged?.invoke(false)
            commenterLoading.postValue(true)

            val result = withContext(Dispatchers.IO) {
                repository.requestComments(placeId)
            }

            applyComments(result)
        }
    }


    /**
     * A null result from postComment is turned into an exception, so success and failure both end
     * in the handler or the SUCCESS branch.
     */
    private fun sendComment(message: String) {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()

            sending.postValue(false)
            onLoadingChanged?.invoke(true)
            secondaryStatusListener?.invoke(CommentStatus.ERROR)
            showMessage(Localization.translate("Error"))
        }

        GlobalScope.launch(Dispatchers.Main + exceptionHandler) {
            secondaryStatusListener?.invoke(CommentStatus.PROGRESS)
            sending.postValue(true)
            onLoadingChanged?.invoke(false)

            val newItem = withContext(Dispatchers.IO) {
                repository.postComment(placeId, message)
            }

            sending.postValue(false)
            onLoadingChanged?.invoke(true)

            if (newItem == null) {
                throw Exception("Error sending comment")
            }

            secondaryStatusListener?.invoke(CommentStatus.SUCCESS)

            // A new top-level comment is reported through onReplyAdded with index -1, meaning no
            // parent row.
            onReplyAdded?.invoke(-1, newItem)
        }
    }

    /**
     * Progress goes to statusListener, not the secondary listener; a null post result reports
     * ERROR without a message, while an exception also shows one.
     */
    private fun sendReply(message: String, replyItem: CommentItem) {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()

            statusListener?.invoke(CommentStatus.ERROR)
            showMessage(Localization.translate("Error"))
        }

        GlobalScope.launch(Dispatchers.Main + exceptionHandler) {
            statusListener?.invoke(CommentStatus.PROGRESS)

            val newItem = withContext(Dispatchers.IO) {
                repository.postComment(placeId, message, replyItem.commentHex)
            }

            if (newItem != null) {
                statusListener?.invoke(CommentStatus.SUCCESS)

                // A missing list or a parent not found by indexOfItem throws here, and the handler
                // reports ERROR.
                val commentItemList = checkNotNull(commentItems.value)
                val index = indexOfItem(replyItem, commentItemList)
                onReplyAdded?.invoke(index, newItem)
            } else {
                statusListener?.invoke(CommentStatus.ERROR)
            }
        }
    }

    private fun showMessage(message: String) {
        onMessage?.invoke(message, Toast.LENGTH_SHORT)
    }

    /**
     * Walks in depth-first pre-order by putting each item's replies at the front of the queue. For
     * [A with replies B, C; then D], A is 0, B is 1, C is 2 and D is 3. An index past the last row
     * throws, and the count in the message is the top-level size only.
     */
    private fun findItemAt(index: Int, commentItemList: List<CommentItem>): CommentItem {
        val queue = ArrayList<CommentItem>(commentItemList)

        var i = 0
        while (queue.isNotEmpty()) {
            val item = queue.removeAt(0)
            if (i == index) return item

            if (item.replies.isNotEmpty()) {
                queue.addAll(0, item.replies)
            }
            i++
        }

        throw RuntimeException("Item NOT found for index=$index, count=${commentItemList.size}")
    }

    /**
     * Uses the same walk as findItemAt and matches by commentHex, not identity; in the example
     * there, D gives 3.
     */
    private fun indexOfItem(item: CommentItem, commentItemList: List<CommentItem>): Int {
        val queue = ArrayList<CommentItem>(commentItemList)

        var i = 0
        while (queue.isNotEmpty()) {
            val candidate = queue.removeAt(0)
            if (item.commentHex == candidate.commentHex) return i

            if (candidate.replies.isNotEmpty()) {
                queue.addAll(0, candidate.replies)
            }

            i++
        }

        throw RuntimeException("Item NOT found hex=${item.commentHex}, count=${commentItemList.size}")
    }


    fun getPlaceId() = placeId
    fun getCommenterLoadingState(): LiveData<Boolean> = commenterLoading
    fun getSignedIn(): LiveData<Boolean> = signedIn
    fun getSendingState(): LiveData<Boolean> = sending
    fun getLoading(): LiveData<Boolean> = loading

    fun loadCommentsIfNeeded() {
        signedIn.postValue(repository.isSignedIn())

        if (commentItems.value != null) {
            // Reposts the repository's list rather than fetching again, so observers get it
            // afresh.
            commentItems.postValue(repository.comments)
            return
        }

        if (commenterLoading.value == true) {
            // Reposting true only re-notifies observers; the running fetch finishes the load.
            commenterLoading.postValue(true)
            return
        }

        // A signed-in user without a commenter needs the commenter before the comments.
        if (repository.isSignedIn() && repository.currentCommenter == null) {
            loadCommenterInfoAndComments()
        } else {
            requestComments()
        }
    }

    fun selectItem(index: Int) {
        this.selectedIndex = index
        onSelectionChanged?.invoke()
    }

    fun deleteSelectedComment() {
        // selectedIndex is -1 until selectItem is called. The row is reported at the index
        // selected when the delete started.
        check(selectedIndex >= 0)
        val itemList = commentItems.value ?: return
        val index = selectedIndex
        val item = findItemAt(index, itemList)

        // The list is not edited here; only onItemUpdated learns which row to redraw, and only
        // when deleteComment returns true.
        job = GlobalScope.launch(Dispatchers.Main) {
            sending.postValue(true)
            val result = repository.deleteComment(item.commentHex)
            if (result) {
                onItemUpdated?.invoke(index)
            }
            sending.postValue(false)
        }
    }

    fun reauthorize() {
        onReauthorize?.invoke()
    }

    fun sendCommentFromUser(message: String) {
        if (repository.isSignedIn()) {
            sendComment(message)
        } else {
            // Replaces any earlier pending send; onSignInSuccess clears it after running it.
            pendingRetry = { sendComment(message) }
            onSignInRequired?.invoke()
        }
    }

    /**
     * Clicks before a list is loaded are ignored.
     */
    fun onCommentClick(index: Int) {
        val commentItemList = commentItems.value ?: return
        val selectedItem = findItemAt(index, commentItemList)
        onCommentSelected?.invoke(selectedItem)
    }

    fun copyCommentLink(index: Int) {
        val commentItemList = commentItems.value ?: return
        val item = findItemAt(index, commentItemList)

        // The text quotes the comment, then a link built from placeId and the comment's
        // commentHex, then the author name.
        val text = StringBuilder()
                .append("\"" + item.text + "\"" + "\n")
                .append("\n")
                .append("http://landscape.example/l/$placeId#commento-" + item.commentHex + "\n")
                .append("\n")
                .append("Author: " + item.name + "\n")
                .append("\n")
                .append("\n")

        onCopyRequested?.invoke("Bad comment", text.toString())
    }

    fun retryCommentsRequest() {
        // Clears the failed-load flag before the new request starts.
        loading.postValue(false)
        requestComments()
    }

    fun sendReplyFromUser(message: String, replyCommentItem: CommentItem) {
        if (repository.isSignedIn()) {
            sendReply(message, replyCommentItem)
        } else {
            // This retry clears itself after running, besides the clearing in onSignInSuccess.
            pendingRetry = {
                sendReply(message, replyCommentItem)
                pendingRetry = null
            }

            onSignInRequired?.invoke()
        }
    }

    fun onSignInSuccess(accessToken: String) {
        this.signedIn.postValue(true)

        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            // On an exception only sending is reset; pendingRetry is kept for the next sign-in.
            sending.postValue(false)
        }

        GlobalScope.launch(Dispatchers.Main + exceptionHandler) {
            sending.postValue(true)
            val commentoToken = withContext(Dispatchers.IO) {
                repository.signInWithGoogleToken(accessToken)
            }

            val success = commentoToken != null

            sending.postValue(false)

            // The held send runs only when the token exchange returns non-null.
            if (success && pendingRetry != null) {
                pendingRetry?.invoke()
                pendingRetry = null
            }
        }
    }

    /**
     * Editable items are found before signOut, while the list still holds the signed-in
     * permissions. Only the top-level list is scanned, and rows are reported at their position in
     * the depth-first walk. With no list loaded, nothing happens, and signOut is not called either.
     */
    fun signOutAndRefreshItems() {
        val itemIndexes = ArrayList<Int>()
        val commentItemList = commentItems.value
        if (commentItemList != null) {
            for (item in commentItemList) {
                if (item.permissions.canEdit) {
                    // The index counts replies walked before the item, so for [A with reply B,
                    // then editable D], D is reported at 2.
                    itemIndexes.add(indexOfItem(item, commentItemList))
                }
            }

            repository.signOut()
            signedIn.postValue(false)

            for (itemIndex in itemIndexes) {
                onItemUpdated?.invoke(itemIndex)
            }
        }
    }

    /**
     * Each setter replaces the previous callback, and null removes it.
     */
    fun setOnLoadingChanged(f: ((Boolean) -> Unit)?) {
        onLoadingChanged = f
    }

    fun setOnCommentAdded(f: ((index: Int, item: CommentItem) -> Unit)?) {
        onCommentAdded = f
    }

    fun setOnItemUpdated(f: ((index: Int) -> Unit)?) {
        onItemUpdated = f
    }

    fun setOnReplyAdded(f: ((index: Int, item: CommentItem) -> Unit)?) {
        onReplyAdded = f
    }

    fun setOnStatus(f: ((CommentStatus) -> Unit)?) {
        statusListener = f
    }

    fun setOnSecondaryStatus(f: ((CommentStatus) -> Unit)?) {
        secondaryStatusListener = f
    }

    fun setOnCopyRequested(f: ((title: String, text: CharSequence) -> Unit)?) {
        onCopyRequested = f
    }

    /**
     * Coroutines still running afterwards find these callbacks null and skip them; only the delete
     * job is cancelled.
     */
    override fun onCleared() {
        onCommentSelected = null
        statusListener = null
        onReplyAdded = null
        onSignInRequired = null
        onReauthorize = null
        onLoadingChanged = null
        onCommentAdded = null
        onItemUpdated = null
        onSelectionChanged = null
        onMessage = null
        onCopyRequested = null
        job?.cancel()
        job = null
        secondaryStatusListener = null
    }

    fun setOnSelectionChanged(onSelectionChanged: (() -> Unit)?) {
        this.onSelectionChanged = onSelectionChanged
    }

    fun setOnCommentSelected(f: ((CommentItem) -> Unit)?) {
        this.onCommentSelected = f
    }

    fun setOnMessage(onMessage: ((message: String, duration: Int) -> Unit)?) {
        this.onMessage = onMessage
    }

    fun setOnSignInRequired(onSignInRequired: (() -> Unit)?) {
        this.onSignInRequired = onSignInRequired
    }

    fun setOnReauthorize(onReauthorize: (() -> Unit)?) {
        this.onReauthorize = onReauthorize
    }

    /**
     * requestComments checks that this value is non-empty; replace removes every occurrence of the
     * prefix, wherever it appears.
     */
    fun setPlaceId(value: String) {
        // strip the id prefix
        placeId = value.replace("com.yowindow.", "")
    }

    /**
     * The ObservableValue is handed out as read-only LiveData, so only this class posts to it.
     */
    fun getCommentItems(): LiveData<List<CommentItem>> = commentItems
    fun getCommenter() = this.commenter
    fun getOnLoadingChanged() = onLoadingChanged
    fun getOnCommentAdded() = onCommentAdded
    fun getOnReplyAdded() = onReplyAdded
    fun getOnStatus() = statusListener
    fun getOnSecondaryStatus() = secondaryStatusListener
}
