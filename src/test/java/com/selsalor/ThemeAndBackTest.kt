/*
 * Checks the launcher screen's dark/light switch and its back key. Pressing the switch saves
 * "THEME" and recreates the activity. A later start applies the saved night mode.
 */
package com.selsalor

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import com.selsalor.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dark/light switch and back on the launcher screen. */
@RunWith(RobolectricTestRunner::class)
class ThemeAndBackTest {
    private val tv = Host.tvStandIn()
    private val host = Host(tv)

    @After
    fun close() = host.close()

    private fun visibility(id: Int) = host.current.findViewById<View>(id).visibility

    @Test
    fun darkSwitchIsSavedRecreatesAndAppliesOnALaterStart() {
        host.startPaired()
        assertEquals(View.GONE, visibility(R.id.switch_to_light))
        // The reference is kept so the wait below can tell the recreated activity from this one.
        val light = host.current
        host.current.findViewById<View>(R.id.switch_to_dark).performClick()
        assertTrue(host.preferences().getBoolean("THEME", false))
        assertTrue(host.runUntil { host.current !== light && visibility(R.id.switch_to_light) == View.VISIBLE })
        assertEquals(View.GONE, visibility(R.id.switch_to_dark))
        // The global night mode is reset so that the next assertion only holds if the later start
        // reads the saved "THEME" and applies it again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        host.launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun backGoesToTheHomeScreen() {
        host.startPaired()
        // Back should start the home screen in place of finishing the launcher activity, so the
        // activity must not be finishing afterwards.
        host.current.onBackPressed()
        host.step()
        assertTrue(host.started.last().hasCategory(Intent.CATEGORY_HOME))
        assertFalse(host.current.isFinishing)
    }
}
