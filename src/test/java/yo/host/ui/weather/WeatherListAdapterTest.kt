/*
 * Checks WeatherListAdapter under Robolectric by binding it to a real RecyclerView and reading the
 * views it binds. setUp fills the adapter with a heading, two provider items, two location items
 * and two items tagged "status", then lays the list out so each position has a holder. Each test
 * then either reads views by adapter position, taps them, or calls the adapter's selection,
 * removal and debug-check methods, and asserts item state and listener calls. JUnit builds the
 * fixture fields afresh for each test, but DebugFlags.enabled lives outside the test instance, so
 * the test that sets it resets it in finally.
 */
package yo.host.ui.weather

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.DebugFlags
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class WeatherListAdapterTest {
    private val adapter = WeatherListAdapter()
    private val list = RecyclerView(RuntimeEnvironment.getApplication())
    private val first = ProviderListItem("First")
    private val second = ProviderListItem("Second")
    private val station = LocationListItem("Airport")
    private val otherStation = LocationListItem("Harbour")

    @Before
    fun setUp() {
        // One provider and one station start selected. verifySingleCurrentChecksOnlyInDebug needs
        // both of them selected to make the debug check fail.
        first.setSelected(true)
        station.setSelected(true)
        // Every test addresses items by these positions: 0 is the heading, 1 and 2 the providers,
        // 3 and 4 the stations, and 5 and 6 the status items of types 2 and 4.
        val items = listOf(TextItem("Providers"), first, second, station, otherStation, ListItem(2, "status"), ListItem(4, "status"))
        items.forEach { adapter.addItem(it) }
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        layOut()
    }

    private fun layOut() {
        // The list is never attached to a window, so it is measured and laid out by hand. The
        // exact 1000 by 5000 size leaves room to bind all seven rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
    }

    /**
     * !! fails the test with a NullPointerException when a position has no bound holder, such as
     * before layOut or past the end.
     */
    private fun view(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun showsEveryViewType() {
        assertEquals("Providers", (view(0) as TextView).text.toString())
        assertTrue((view(1) as RadioButton).isChecked)
        assertEquals("Second", (view(2) as RadioButton).text.toString())
        assertFalse((view(2) as RadioButton).isChecked)
        assertEquals("Airport", (view(3) as TextView).text.toString())
        assertTrue(view(5) is ProgressBar)
        // The type-4 status item binds a layout that holds a message and a retry button, rather
        // than a single view.
        assertEquals("Error", view(6).findViewById<TextView>(R.id.message).text.toString())
        assertEquals("Retry", view(6).findViewById<Button>(R.id.button).text.toString())
    }

    @Test
    fun tapOnProviderMovesTheSelection() {
        val selected = ArrayList<Int>()
        adapter.selectionListener = { selected.add(it) }
        // The tap changes item state. layOut then rebinds so the radio buttons show the new state
        // before they are read.
        view(2).performClick()
        layOut()
        // Selection moved from first to second while station stayed selected, so providers and
        // stations each keep their own selected item.
        assertEquals(listOf(false, true, true), listOf(first, second, station).map { it.isSelected() })
        assertTrue((view(2) as RadioButton).isChecked)
        assertFalse((view(1) as RadioButton).isChecked)
        assertEquals(listOf(2), selected)

        // selectItem also reports to the listener, with otherStation's position 4. It moves the
        // station selection while second stays selected.
        adapter.selectItem(otherStation)
        assertEquals(listOf(true, false, true), listOf(second, station, otherStation).map { it.isSelected() })
        assertEquals(listOf(2, 4), selected)
    }

    @Test
    fun stationAndRetryTapsReachTheirListeners() {
        val taps = ArrayList<String>()
        adapter.stationClickListener = { taps.add("station $it") }
        adapter.retryListener = { taps.add("retry") }
        // stationClickListener receives the tapped position, 4. The retry listener fires from the
        // button inside row 6.
        view(4).performClick()
        view(6).findViewById<Button>(R.id.button).performClick()
        assertEquals(listOf("station 4", "retry"), taps)
    }

    @Test
    fun removesOnlyMatchingItems() {
        // Both status items carry this tag, so both go, which leaves 5 items.
        adapter.removeByTag("status")
        assertEquals(5, adapter.itemCount)
        // This drops two of the five items and leaves a type-5 item and two type-1 items, so more
        // than one item has id 0.
        adapter.removeById(0)
        assertEquals(listOf(5, 1, 1), (0 until adapter.itemCount).map { adapter.getItem(it).viewType() })
        val inserted = TextItem("Inserted")
        // The item is inserted at index 1, not appended.
        adapter.addItems(1, listOf(inserted))
        assertEquals(inserted, adapter.getItem(1))
    }

    @Test
    fun verifySingleCurrentChecksOnlyInDebug() {
        // With the flag off, the check passes even though a provider and a station are both
        // selected.
        adapter.verifySingleCurrent()
        DebugFlags.enabled = true
        try {
            // With the flag on, the same pair makes the check throw. runCatching captures the
            // exception so its type can be asserted.
            assertTrue(runCatching { adapter.verifySingleCurrent() }.exceptionOrNull() is IllegalStateException)
            station.setSelected(false)
            // Only first is selected now, so the check passes.
            adapter.verifySingleCurrent()
        } finally {
            DebugFlags.enabled = false
        }
    }
}
