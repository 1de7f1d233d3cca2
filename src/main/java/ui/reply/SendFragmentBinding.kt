/*
 * Wraps the inflated send_fragment layout and looks up each child view by id on every property
 * read, caching nothing. inflate passes false for attaching, so container only supplies layout
 * parameters and the caller must add root itself, as ReplyFragment does by returning it from
 * onCreateView.
 */
package ui.reply

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import yo.app.R
import yo.host.ui.location.organizer.view.EditTextWithBackListener

internal class SendFragmentBinding(val root: ViewGroup) {
    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup): SendFragmentBinding {
            return SendFragmentBinding(inflater.inflate(R.layout.send_fragment, container, false) as ViewGroup)
        }
    }

    val button: View
        get() = root.findViewById(R.id.button)

    val divider: View
        get() = root.findViewById(R.id.divider)

    /**
     * The layout's edit view must be an EditTextWithBackListener, since the fragment registers its
     * IME back listener on it.
     */
    val editText: EditTextWithBackListener
        get() = root.findViewById<EditTextWithBackListener>(R.id.edit)

    val editBackground: View
        get() = root.findViewById(R.id.edit_background)

    val editControl: View
        get() = root.findViewById(R.id.edit_control)

    val progress: View
        get() = root.findViewById(R.id.progress)

    val toView: TextView
        get() = root.findViewById(R.id.to)
}
