package com.selsalor

import android.os.Process
import com.selsalor.host.Host
import com.selsalor.host.TvNsd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

/** The connection service. */
@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {
    private val tv = Host.tvStandIn()
    private val host = Host(tv)

    @After
    fun close() = host.close()

    @Test
    fun runsInTheForegroundFindsTheTvAndReceivesItsCode() {
        host.launch()
        // CONNECTED_DEVICE_MODEL appears once the TV's reply is handled, so the other checks wait
        // on it.
        assertTrue(host.runUntil { host.preferences().contains("CONNECTED_DEVICE_MODEL") })
        val notification = shadowOf(host.service.get()).lastForegroundNotification
        assertEquals("Remote Launcher for Android TV", shadowOf(notification).contentTitle)
        assertEquals("Close Remote Launcher", notification.actions[0].title)
        assertTrue(tv.shown.any { it.startsWith("pairing code for robolectric: ") })
        // The code the TV generated must be the one stored under OTP.
        assertEquals(tv.pairingCode, host.preferences().getString("OTP", null))
        assertEquals("Living room TV", host.preferences().getString("CONNECTED_DEVICE_MODEL", null))
    }

    @Test
    fun codeAndIconsThatArriveInOneWriteAreEachHandled() {
        // Port 0 picks a free loopback port, and TvNsd.tvPort makes discovery report it as the TV.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            TvNsd.tvPort = server.localPort
            // The PNG bytes are joined as comma-separated numbers, which form the JSON array of
            // the icon message.
            val bytes = Files.readAllBytes(Paths.get("stubs/servers/icons/org.xbmc.kodi.png")).joinToString(",")
            val icon = { name: String -> "app_icon:{\"name\":\"$name\",\"packageName\":\"$name\",\"icon\":[$bytes]}\n" }
            val phone = CompletableFuture.supplyAsync {
                // The code line and both icon lines go out in one write, so the reader must split
                // them at each newline.
                server.accept().apply { getOutputStream().write("otp:4321|device_name:TV\n${icon("com.one")}${icon("com.two")}".toByteArray()) }
            }
            host.launch()
            val saved = { name: String -> File(host.app.filesDir, "RemoteLauncher/Images/$name.jpeg").exists() }
            assertTrue(host.runUntil { saved("com.one") && saved("com.two") })
            assertEquals("4321", host.preferences().getString("OTP", null))
            // get() waits until the connection was accepted, then the socket is closed.
            phone.get().close()
        }
    }

    @Test
    fun closeActionEndsTheProcess() {
        host.launch()
        // The result is not asserted; this only waits for the connection before the close action
        // is sent.
        host.runUntil { host.service.get().isConnected }
        // The first action is the close action, whose title the first test checks.
        shadowOf(host.service.get()).lastForegroundNotification.actions[0].actionIntent.send()
        assertTrue(host.runUntil { ShadowProcess.wasKilled(Process.myPid()) })
    }

    @Test
    fun lostTvSendsTheOpenScreenBackToMain() {
        host.startPaired()
        // NsdManager calls its listeners on its own thread, not the main one.
        thread { TvNsd.loseTv() }.join()
        assertTrue(host.runUntil { host.current is MainActivity })
        // Once the TV is lost, the service must report that it is not connected.
        assertEquals(false, host.service.get().isConnected)
    }
}
