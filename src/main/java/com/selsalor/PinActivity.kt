/*
 * Checks a four-digit pairing PIN typed by the user against a pairing code that is either already
 * saved under "OTP" in the "app" preferences or delivered later as a PairingCodeEvent on the
 * default EventBus. When a code is saved, the completion listener compares at once. Otherwise it
 * keeps the entry and shows the verifying label, and onOtpReceived does the comparison when the
 * code arrives. Both paths end in completePairing. The bus subscription exists only from onResume
 * until onPause or onStop.
 */
package com.selsalor

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.eltalio.PairingCodeEvent
import app.eltalio.SocketConnectedEvent
import com.google.firebase.ktx.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.mukesh.OtpView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PinActivity : AppCompatActivity() {
    private lateinit var otpView: OtpView
    private lateinit var incorrectPinLabel: TextView
    private lateinit var verifyingPairingCodeLabel: TextView

    /**
     * Stays null until a four-character entry is made, and then holds the most recent entry, so a
     * later PairingCodeEvent is compared with that entry.
     */
    private var enteredPin: String? = null

    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)
        supportActionBar?.hide()
        firebaseAnalytics = Firebase.analytics
        otpView = findViewById(R.id.otp_view)
        incorrectPinLabel = findViewById(R.id.incorrect_pin)
        verifyingPairingCodeLabel = findViewById(R.id.verifying_pairing_code)
        otpView.setOtpCompletionListener { otp ->
            incorrectPinLabel.visibility = View.INVISIBLE
            verifyingPairingCodeLabel.visibility = View.INVISIBLE
            // Only a four-character entry is acted on. For example, with "1234" saved, typing
            // "1234" completes pairing and typing "1243" shows the error label.
            if(otp.length == 4) {
                enteredPin = otp
                Log.d("onOtpCompleted=>", "pin entered")
                val sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE)
                val otpReceived = sharedPreferences.getString("OTP", null)
                Log.i("otp compare", "onCreate: saved: ${otpReceived != null}")
                // No code is saved yet, so the entry waits in enteredPin until onOtpReceived
                // compares it.
                if (otpReceived == null) {
                    // inform that pairing code is being verified
                    verifyingPairingCodeLabel.visibility = View.VISIBLE
                } else {
                    if(otp == otpReceived) {
                        completePairing(sharedPreferences)
                        firebaseAnalytics.logEvent("enter_otp_success", Bundle())
                    } else {
                        firebaseAnalytics.logEvent("enter_otp_failed", Bundle())
                        // show incorrect pin error label
                        incorrectPinLabel.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread because it changes views. It is only delivered while registered,
     * between onResume and onPause. A code arriving before a full entry decides nothing; the entry
     * is later compared with the saved code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOtpReceived(event: PairingCodeEvent) {
        // A match here completes pairing without looking at the saved code. A mismatch with an
        // existing entry swaps the verifying label for the error label.
        if (enteredPin == event.pairingCode) {
            val sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE)
            completePairing(sharedPreferences)
        } else if (enteredPin != null) {
            incorrectPinLabel.visibility = View.VISIBLE
            verifyingPairingCodeLabel.visibility = View.INVISIBLE
            firebaseAnalytics.logEvent("enter_otp_failed", Bundle())
        }
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        // Guarded because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        super.onResume()
    }
    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
    /**
     * Hides both labels, saves CONNECTED_AT_LEAST_ONCE asynchronously through apply, announces the
     * connection on the bus and opens RemoteLauncherActivity. Calling finish keeps the PIN screen
     * out of the back stack.
     */
    private fun completePairing(sharedPreferences: SharedPreferences) {
        incorrectPinLabel.visibility = View.INVISIBLE
        verifyingPairingCodeLabel.visibility = View.INVISIBLE
        val sp=sharedPreferences.edit()
        sp.putBoolean("CONNECTED_AT_LEAST_ONCE", true)
        sp.apply()
        EventBus.getDefault().post(SocketConnectedEvent())
        startActivity(Intent(this, RemoteLauncherActivity::class.java))
        finish()
    }
}
