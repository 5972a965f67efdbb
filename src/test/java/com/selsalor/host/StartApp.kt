package com.selsalor.host

import com.selsalor.PinActivity
import com.selsalor.RemoteLauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the TV stand-in, then the app from its launcher activity as a device starts
 * it, run until the app has connected to the TV; prints the screen it reached.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host(Host.tvStandIn()).launch().use { host ->
            val service = host.service.get()
            host.runUntil(15_000) {
                service.isConnected && (host.current is RemoteLauncherActivity || host.current is PinActivity && service.otp != null)
            }
            println("App: connected to the TV: ${service.isConnected}; screen ${host.current.javaClass.simpleName} shows:")
            host.visibleTexts().forEach { println("App:   $it") }
        }
    }
}
