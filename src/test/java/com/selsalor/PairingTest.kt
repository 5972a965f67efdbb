package com.selsalor

import android.view.View
import android.widget.TextView
import com.mukesh.OtpView
import com.selsalor.host.Host
import com.selsalor.host.TvNsd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing by the code that the TV shows. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val tv = Host.tvStandIn()
    private val host = Host()

    @After
    fun close() {
        // `Host.close` closes only a TV it was given, so this one is closed here, after the app's
        // activities and service are gone.
        host.close()
        tv.close()
    }

    /**
     * The `OtpView` reports completion once its text is four characters long, so one `setText`
     * with a whole code stands for typing it.
     */
    private fun type(code: String) = host.current.findViewById<OtpView>(R.id.otp_view).setText(code)

    private fun shows(label: Int) = host.current.findViewById<TextView>(label).visibility == View.VISIBLE

    private fun startAndReceiveCode() {
        host.launch()
        TvNsd.tvJoins(tv.port())
        // An "OTP" entry in preferences is the sign that the TV's reply has reached the app.
        assertTrue(host.runUntil { host.current is PinActivity && host.preferences().contains("OTP") })
    }

    @Test
    fun typingTheTvsCodeOpensTheLauncher() {
        startAndReceiveCode()
        type(tv.pairingCode)
        assertTrue(host.runUntil { host.current is RemoteLauncherActivity })
        assertTrue(host.preferences().getBoolean("CONNECTED_AT_LEAST_ONCE", false))
    }

    @Test
    fun wrongCodeShowsIncorrectAndStays() {
        startAndReceiveCode()
        assertEquals(false, shows(R.id.incorrect_pin))
        // A code that is always different from the TV's, still four digits: "0041" gives "0042",
        // and "9999" wraps to 10000 % 10000 = 0, giving "0000".
        type(String.format("%04d", (tv.pairingCode.toInt() + 1) % 10_000))
        host.step()
        assertTrue(shows(R.id.incorrect_pin))
        assertTrue(host.current is PinActivity)
        assertEquals(false, host.preferences().getBoolean("CONNECTED_AT_LEAST_ONCE", false))
    }

    @Test
    fun codeTypedBeforeItArrivesIsCheckedOnArrival() {
        host.launch()
        assertTrue(host.runUntil { host.current is PinActivity })
        type("1234")
        assertTrue(shows(R.id.verifying_pairing_code))
        TvNsd.tvJoins(tv.port())
        assertTrue(host.runUntil { tv.pairingCode != null && !shows(R.id.verifying_pairing_code) })
        // The code is random, so "1234" matches only about once in 10,000 runs; both outcomes are
        // accepted.
        if (tv.pairingCode == "1234") {
            assertTrue(host.runUntil { host.current is RemoteLauncherActivity })
        } else {
            assertTrue(shows(R.id.incorrect_pin))
        }
    }
}
