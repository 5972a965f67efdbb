package com.selsalor

import com.selsalor.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = Host()

    @After
    fun close() = host.close()

    @Test
    fun firstStartBindsTheServiceAndOpensPairing() {
        host.launch()
        assertTrue(host.runUntil { host.current is PinActivity })
        val foreground = shadowOf(host.service.get()).lastForegroundNotification
        assertEquals("Remote Launcher for Android TV", shadowOf(foreground).contentTitle)
    }
}
