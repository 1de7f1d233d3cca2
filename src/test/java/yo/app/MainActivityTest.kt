/*
 * Smoke checks of the start screen and of ResourceIds under Robolectric's default configuration.
 */
package yo.app

import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.host.ui.location.organizer.view.EditTextWithBackListener

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithWeatherListAndReplyEditor() {
        // There is no place extra, so no comments load. The seven rows are the two headers plus
        // the names from both string arrays.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.weather_list)
        assertEquals(7, list.adapter!!.itemCount)
        // A positive childCount shows the rows were laid out, not only counted.
        assertTrue(list.childCount > 0)
        assertNotNull(activity.findViewById<EditTextWithBackListener>(R.id.edit))
    }

    @Test
    fun readsBoolsOfResourceIds() {
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals(R.bool.isTablet, ResourceIds.isTablet)
        assertEquals(R.bool.isNightMode, ResourceIds.isNightMode)
        // Under the default, non-tablet configuration isTablet reads false.
        assertFalse(resources.getBoolean(ResourceIds.isTablet))
        assertTrue(resources.getBoolean(ResourceIds.abc_action_bar_embed_tabs))
    }
}
