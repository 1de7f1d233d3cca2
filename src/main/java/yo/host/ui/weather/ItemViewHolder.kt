/*
 * The base of the weather rows; the adapter calls bindItem with each row's item.
 */
package yo.host.ui.weather

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bindItem(position: Int, item: ListItem)
}
