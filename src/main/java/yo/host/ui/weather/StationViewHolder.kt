/*
 * A station row: bindItem draws a LocationListItem's name, and a tap reports the adapter position
 * to the function set through setOnItemClick, guarded as in CurrentProviderViewHolder.
 */
package yo.host.ui.weather

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lib.android.ui.view.util.ViewUtil
import yo.app.R

/** A weather station: its name, on a tinted background while selected. */
class StationViewHolder(view: View) : ItemViewHolder(view) {
    private var onItemClick: Function1<Int, Unit>? = null

    init {
        view.setOnClickListener {
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(bindingAdapterPosition)
        }
    }

    fun setOnItemClick(f: Function1<Int, Unit>) {
        onItemClick = f
    }

    override fun bindItem(position: Int, item: ListItem) {
        val textView = itemView as TextView
        textView.text = (item as LocationListItem).name
        // The background is set on every bind, to TRANSPARENT as well, so a recycled view never
        // keeps a previous row's tint; the color follows the view's theme.
        textView.setBackgroundColor(if (item.isSelected()) ViewUtil.color(textView, R.color.selected_item_background) else Color.TRANSPARENT)
    }
}
