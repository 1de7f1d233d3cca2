/*
 * Small Android view helpers. The inflater and theme-aware colors come from the view's own
 * context, and hiding uses GONE, so hidden views take no layout space.
 */
package lib.android.ui.view.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object ViewUtil {
    fun layoutInflater(parent: ViewGroup): LayoutInflater = LayoutInflater.from(parent.context)

    fun color(view: View, colorRes: Int): Int = view.resources.getColor(colorRes, view.context.theme)

    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
