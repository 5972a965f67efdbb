/*
 * Checks which screen a start opens and what the first start sets up: the bound service, the saved
 * system theme and the notification channels.
 */
package com.selsalor

import android.app.NotificationManager
import com.selsalor.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start and route. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val tv = Host.tvStandIn()
    private val host = Host(tv)

    @After
    fun close() = host.close()

    @Test
    fun firstStartBindsTheServiceAndOpensPairing() {
        host.launch()
        assertTrue(host.runUntil { host.current is PinActivity && host.service.get().isConnected })
        assertTrue(host.preferences().contains("SYSTEM_THEME"))
        val channels = host.app.getSystemService(NotificationManager::class.java).notificationChannels
        // The foreground channel must be the only channel created.
        assertEquals(listOf(host.app.getString(R.string.notification_channel_id_foreground)), channels.map { it.id })
    }

    @Test
    fun laterStartPairedBeforeOpensTheLauncher() {
        // `commit` writes before `launch`, so the start already sees a device that was paired
        // before.
        host.preferences().edit().putBoolean("CONNECTED_AT_LEAST_ONCE", true).commit()
        host.launch()
        assertTrue(host.runUntil { host.current is RemoteLauncherActivity })
    }
}
