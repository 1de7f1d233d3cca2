/*
 * A RecyclerView adapter that keeps an ordered list of ListItem objects and picks a view holder
 * layout from each item's view type. Callers change the list only through the add, remove, refresh
 * and select methods, and each of these sends a RecyclerView notification so the rows on screen
 * match the list. Selection works within one view type: selecting an item clears the earlier
 * selected item of that type, then selectionListener is called. The owner sets the nullable
 * listener properties, and the adapter passes on binds, station clicks, retry taps and selections
 * through them.
 */
package yo.host.ui.weather

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lib.android.ui.view.util.ViewUtil
import rs.lib.mp.DebugFlags
import rs.lib.mp.i18n.Localization
import yo.app.R

class WeatherListAdapter : RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * Called after every bind with the item that was just bound, so the owner can react to a row
     * coming into view.
     */
    var itemBoundListener: Function1<ListItem, Unit>? = null
    var stationClickListener: Function1<Int, Unit>? = null
    var retryListener: Function0<Unit>? = null
    var selectionListener: Function1<Int, Unit>? = null

    /**
     * The index of each element is its adapter position, so any change made here must be followed
     * by a notify call.
     */
    private val items: MutableList<ListItem> = ArrayList()

    /**
     * An anonymous subclass lets the retry button reach this adapter's retryListener, which is
     * read at click time, so setting it after binding still works.
     */
    private fun createErrorViewHolder(view: View): ItemViewHolder {
        return object : ItemViewHolder(view) {
            override fun bindItem(position: Int, item: ListItem) {
                itemView.findViewById<Button>(R.id.button).apply {
                    setOnClickListener {
                        retryListener?.invoke()
                    }
                    text = Localization.translate("Retry")
                }
                val message = itemView.findViewById<TextView>(R.id.message)
                message.text = Localization.translate("Error")
            }
        }
    }

    // Selects the item and clears the previous selection among items of the same view type.
    private fun markSelected(position: Int) {
        val item = items[position]
        val viewType = item.viewType()
        // Returning early skips the renotify and does not call selectionListener again for an item
        // that is already selected.
        if (item.isSelected()) return

        // Only the first selected item of the same view type is found and cleared, so selected
        // items of other types stay as they are.
        var index = -1
        for (i in items.indices) {
            val other = items[i]
            if (other.isSelected() && other.viewType() == viewType) {
                index = i
                break
            }
        }
        if (index != -1) {
            items[index].setSelected(false)
            notifyItemChanged(index)
        }

        // Example: with items [A(type 0, selected), B(type 0)], markSelected(1) clears A, notifies
        // 0, selects B, notifies 1 and calls the listener with 1.
        items[position].setSelected(true)
        notifyItemChanged(position)
        if (position >= 0) {
            selectionListener?.invoke(position)
        }
    }

    fun refreshItem(changedItem: ProviderListItem) {
        // Matches by identity, so an equal but separate instance is not found, and an unknown item
        // is silently ignored.
        val index = items.indexOfFirst { it === changedItem }
        if (index == -1) return
        notifyItemChanged(index)
    }

    fun refreshAll() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType()

    fun addItem(item: ListItem) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    /**
     * position must be from 0 to items.size, or addAll throws IndexOutOfBoundsException; the whole
     * list is then refreshed.
     */
    fun addItems(position: Int, newItems: List<ListItem>) {
        items.addAll(position, newItems)
        notifyDataSetChanged()
    }

    // Debug-only check that at most one item is selected.
    fun verifySingleCurrent() {
        if (!DebugFlags.enabled) return
        val currentCount = items.count { it.isSelected() }
        // Throws IllegalStateException when two or more items are selected, counting all view
        // types together.
        check(currentCount < 2)
    }

    fun getItem(position: Int): ListItem = items[position]

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bindItem(position, items[position])
        itemBoundListener?.invoke(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Any view type not listed here, including 3, throws Error.
        return when (viewType) {
            0 -> {
                val layout = ViewUtil.layoutInflater(parent).inflate(R.layout.current_provider_item_layout, parent, false)
                val holder = CurrentProviderViewHolder(layout)
                // The holder reports its own position, so selection always goes through
                // markSelected.
                holder.setOnSelectItem { position -> markSelected(position) }
                holder
            }
            1 -> {
                val layout = ViewUtil.layoutInflater(parent).inflate(R.layout.station_item_layout, parent, false)
                val holder = StationViewHolder(layout)
                holder.setOnItemClick { position -> stationClickListener?.invoke(position) }
                holder
            }
            2 -> {
                val view = ViewUtil.layoutInflater(parent).inflate(R.layout.loading_item_layout, parent, false)
                LoadingViewHolder(view)
            }
            4 -> {
                val view = ViewUtil.layoutInflater(parent).inflate(R.layout.error_item_layout, parent, false)
                createErrorViewHolder(view)
            }
            5 -> {
                val context = parent.context
                val textView = TextView(context)
                // The header is a TextView built in code, not inflated, and parent is kept so bind
                // can read its resources.
                TextHeaderViewHolder(parent, textView)
            }
            else -> throw Error("Not implemented")
        }
    }

    fun removeByTag(tag: String) {
        // Notifies only when at least one item was actually removed.
        val modified = items.removeAll { TagMatcher(tag).matchesTag(it) }
        if (modified) {
            notifyDataSetChanged()
        }
    }

    fun removeById(id: Int) {
        val modified = items.removeAll { ViewTypeMatcher(id).matchesViewType(it) }
        if (modified) {
            notifyDataSetChanged()
        }
    }

    /**
     * An item not in the list is ignored, because the lookup is by identity.
     */
    fun selectItem(item: LocationListItem) {
        val i = items.indexOfFirst { it === item }
        if (i < 0) return
        markSelected(i)
    }

    private class LoadingViewHolder(view: View) : ItemViewHolder(view) {
        override fun bindItem(position: Int, item: ListItem) {
        }
    }

    private class TextHeaderViewHolder(
        private val parent: ViewGroup,
        private val textView: TextView
    ) : ItemViewHolder(textView) {
        override fun bindItem(position: Int, item: ListItem) {
            val context = parent.context
            val margin = context.resources.getDimensionPixelSize(R.dimen.double_content_margin)
            // The header at position 0 gets the smaller base top margin, and later headers get the
            // triple margin to separate them from the rows above.
            val top = if (position == 0) {
                parent.context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
            } else {
                parent.context.resources.getDimensionPixelSize(R.dimen.triple_content_margin)
            }
            textView.setPadding(margin, top, margin, 0)
            textView.typeface = Typeface.DEFAULT_BOLD
            textView.setTextColor(ViewUtil.color(textView, R.color.yobrand_text_color))
            // Throws IllegalStateException if a view-type-5 item is not a TextItem, and also
            // smart-casts item so text() can be called.
            check(item is TextItem)
            textView.text = item.text()
        }
    }

    private class TagMatcher(private val tag: String) {
        fun matchesTag(item: ListItem): Boolean = item.tag() == tag
    }

    private class ViewTypeMatcher(private val viewType: Int) {
        fun matchesViewType(item: ListItem): Boolean = item.viewType() == viewType
    }
}
