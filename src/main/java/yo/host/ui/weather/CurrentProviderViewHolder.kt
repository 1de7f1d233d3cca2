/*
 * A radio-button row: bindItem draws a ProviderListItem, and a tap reports the row's adapter
 * position to the function installed by setOnSelectItem.
 */
package yo.host.ui.weather

import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView

/** A weather provider: its name, checked while it is the selected one. A tap selects it. */
class CurrentProviderViewHolder(view: View) : ItemViewHolder(view) {
    private var onSelectItem: Function1<Int, Unit>? = null

    init {
        view.setOnClickListener {
            // The position is NO_POSITION while the row is being removed or its position is
            // pending, so such taps are dropped. Taps before setOnSelectItem also do nothing.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) onSelectItem?.invoke(bindingAdapterPosition)
        }
    }

    fun setOnSelectItem(f: Function1<Int, Unit>) {
        onSelectItem = f
    }

    override fun bindItem(position: Int, item: ListItem) {
        val button = itemView as RadioButton
        button.text = (item as ProviderListItem).name
        button.isChecked = item.isSelected()
    }
}
