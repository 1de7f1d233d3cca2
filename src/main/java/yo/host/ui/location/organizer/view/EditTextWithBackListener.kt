/*
 * Catches the back key in onKeyPreIme, which runs before the keyboard sees the key, and passes it
 * to one optional listener.
 */
package yo.host.ui.location.organizer.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/** An EditText that reports the back key pressed while its keyboard is up. */
class EditTextWithBackListener(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    interface OnImeBackListener {
        /** Returns true when the back key is consumed. */
        fun onImeBack(editText: EditTextWithBackListener, key: String?): Boolean
    }

    private var onImeBackListener: OnImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: OnImeBackListener?) {
        onImeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        val listener = onImeBackListener
        // Only the key-up of back goes to the listener. The key-down and all other keys take the
        // normal path, and a false answer lets the keyboard handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && listener != null) {
            return listener.onImeBack(this, text?.toString())
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
