/*
 * Launches the app from its launcher entry and checks the main screen's starting layout: App as
 * the application, every control visible, the empty state hidden around its message, and the
 * binding's root as the content view.
 */
package com.prirerex.loc

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun launcherStartsTheMainScreen() {
        val a = Host.launch()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val b = a.b
        for (v in listOf(b.searchInput, b.searchButton, b.settingsButton, b.statusText, b.licenseText, b.map, b.resultList, b.exportButton)) {
            assertEquals(View.VISIBLE, v.visibility)
        }
        assertEquals(View.GONE, b.emptyState.visibility)
        assertEquals(b.emptyState, b.emptyMessage.parent)
        assertEquals(b.root, a.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })
    }
}
