/*
 * Row models of the weather list. Selection is kept on the item, not on the view, so a recycled
 * holder redraws it from isSelected in bindItem.
 */
package yo.host.ui.weather

/**
 * A row of the weather list. The view type is one of WeatherListAdapter's: 0 a provider, 1 a station,
 * 2 loading, 4 an error, 5 a header. The tag names a group of items that removeByTag drops together.
 */
open class ListItem(private val viewType: Int, private val tag: String? = null) {
    private var selected = false

    fun viewType(): Int = viewType

    fun tag(): String? = tag

    fun isSelected(): Boolean = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}

class ProviderListItem(val name: String, tag: String? = null) : ListItem(0, tag)

class LocationListItem(val name: String, tag: String? = null) : ListItem(1, tag)

/**
 * Header rows always use view type 5 and carry no tag.
 */
class TextItem(private val text: String) : ListItem(5) {
    fun text(): String = text
}
