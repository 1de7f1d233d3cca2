/*
 * Shows a reply editor over a comment list. A comment picked through the shared CommentsViewModel
 * opens the editor with a "Reply to" header. The send button passes the trimmed text and that
 * comment back to the view model, whose status callback swaps the button for a progress view and
 * closes the editor on success. The editor closes through hideEditor, which is reached from the
 * IME back key, a touch on the dimmed background, or a SUCCESS status. replyTarget and
 * keyboardShown are the state these paths share, and callbacks set in onCreateView are cleared in
 * onDestroyView.
 */
package ui.reply

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import rs.lib.mp.i18n.Localization
import app.comment.CommentItem
import app.comment.CommentsViewModel
import yo.host.ui.landscape.livedata.state.CommentStatus
import yo.host.ui.location.organizer.view.EditTextWithBackListener
import lib.android.ui.view.util.ViewUtil as ViewUtils

class ReplyFragment : Fragment() {
    private lateinit var binding: SendFragmentBinding
    /**
     * The comment the next send replies to, set by showReplyEditor; the send button's checkNotNull
     * requires the editor to have been opened through it first.
     */
    private var replyTarget: CommentItem? = null
    /**
     * True from the moment showReplyEditor asks for the keyboard until the next IME back or
     * hideEditor, so the first back press only hides the keyboard and leaves the editor open.
     */
    private var keyboardShown = false
    private lateinit var viewModel: CommentsViewModel

    /**
     * Returns true when the event is consumed: while progress shows, it is swallowed; while the
     * editor is open, the editor closes; otherwise false lets it pass on.
     */
    private fun handleBack(): Boolean {
        if (ViewUtils.isVisible(binding.progress)) return true
        if (binding.editControl.visibility == View.VISIBLE) {
            hideEditor()
            return true
        }
        return false
    }

    /**
     * Clears focus and hides the keyboard before hiding the control, and resets keyboardShown so
     * the next IME back goes straight to closing.
     */
    private fun hideEditor() {
        binding.editText.clearFocus()
        val im = binding.editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        im.hideSoftInputFromWindow(binding.editText.windowToken, 0)
        binding.editControl.visibility = View.GONE
        binding.editBackground.setBackgroundColor(Color.TRANSPARENT)
        keyboardShown = false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = checkNotNull(this.activity)
        // Scoped to the activity, so this fragment shares one view model with the activity's other
        // fragments, which is how comment selections reach it.
        viewModel = ViewModelProviders.of(activity)[CommentsViewModel::class.java]
        // During PROGRESS the spinner replaces the button and input is disabled; SUCCESS closes
        // the editor and ERROR shows a toast.
        viewModel.setOnStatus { status: CommentStatus ->
            val isProgress = (status == CommentStatus.PROGRESS)
            ViewUtils.setVisible(binding.progress, isProgress)
            ViewUtils.setVisible(binding.button, !isProgress)
            binding.editText.setEnabled(!isProgress)
            if (status == CommentStatus.SUCCESS) {
                hideEditor()
            }
            if (status == CommentStatus.ERROR) {
                Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
            }
        }

        viewModel.setOnCommentSelected { comment: CommentItem ->
            val text = Localization.format("Reply to {0}", comment.name)
            showReplyEditor(comment, text)
        }

        binding = SendFragmentBinding.inflate(inflater, checkNotNull(container))
        val root = binding.root

        binding.editText.setOnFocusChangeListener { _, hasFocus: Boolean ->
            var color = Color.TRANSPARENT
            // The dim also stays while a send is in progress, even when the edit text has lost
            // focus.
            if (hasFocus || ViewUtils.isVisible(binding.progress)) {
                color = Color.parseColor("#66000000")

                // touches on the dimmed background are handled like a back press
                binding.editBackground.setOnTouchListener(View.OnTouchListener { _: View, _: MotionEvent -> handleBack() })

            }
            binding.editBackground.setBackgroundColor(color)
        }

        binding.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (charSequence == null) return
                // Whitespace counts as empty, so text of only spaces keeps the button disabled.
                binding.button.setEnabled(charSequence.trim().length > 0)
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })

        binding.editText.setOnEditTextImeBackListener(object : EditTextWithBackListener.OnImeBackListener {
            override fun onImeBack(editText: EditTextWithBackListener, key: String?): Boolean {
                // The first back after the keyboard appears returns false so the system just hides
                // the keyboard; a second back closes the editor.
                if (keyboardShown) {
                    keyboardShown = false
                    return false
                }
                hideEditor()
                return true
            }
        })

        binding.button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val comment = replyTarget
                // Sends the trimmed text, matching the trim used to enable the button.
                val text = binding.editText.text?.trim().toString()
                viewModel.sendReplyFromUser(text, checkNotNull(comment))
            }
        })

        // Sets the button's starting state before any text change has fired.
        binding.button.setEnabled(!binding.editText.text.isNullOrEmpty())

        return root
    }

    /**
     * Unregisters both callbacks so the activity-scoped view model stops calling into this
     * fragment's destroyed views.
     */
    override fun onDestroyView() {
        viewModel.setOnStatus(null)
        viewModel.setOnCommentSelected(null)
        super.onDestroyView()
    }

    /**
     * A null or empty to hides the header and divider. The text is cleared on each call so an
     * earlier draft is never sent to a new target.
     */
    fun showReplyEditor(comment: CommentItem?, to: String?) {
        val activity = checkNotNull(context)
        replyTarget = comment
        val hasTo = (to != null && to.length != 0)
        ViewUtils.setVisible(binding.toView, hasTo)
        ViewUtils.setVisible(binding.divider, hasTo)
        if (hasTo) {
            binding.toView.text = to
        }

        binding.editControl.visibility = View.VISIBLE
        binding.editText.setText("")
        binding.editText.requestFocus()
        binding.editText.setHint(Localization.translate("Add a comment"))
        // Waits 100 ms so the focus request can settle before the keyboard is asked for.
        binding.editText.postDelayed({
            val im = activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.showSoftInput(binding.editText, InputMethodManager.SHOW_IMPLICIT)
            keyboardShown = true
        }, 100)
    }

}
