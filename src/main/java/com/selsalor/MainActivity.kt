/*
 * Decides where the app starts. It applies the night theme, creates the foreground notification
 * channel on Android 8.0+, and starts and binds RemoteLauncherClientService. Once bound, it opens
 * RemoteLauncherActivity or PinActivity based on the service's connection state, its pairing code
 * and the CONNECTED_AT_LEAST_ONCE preference. When none of those checks picks a screen, the
 * SocketConnectedEvent and sticky PairingCodeEvent subscribers and the LiveData observers attached
 * at bind time can still move the user on. Both navigation methods finish this activity, so back
 * does not return to it.
 */
package com.selsalor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import app.eltalio.ConnectedObserver
import app.eltalio.PairingCodeEvent
import app.eltalio.PairingCodeObserver
import app.eltalio.SocketConnectedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity() {

    lateinit var firebaseAnalytics: FirebaseAnalytics

    val TAG = "MainClientActivity"
    var service: RemoteLauncherClientService? = null
    /**
     * Null before bindService, then its result, true on connection and false if the service
     * disconnects; onDestroy unbinds only when true.
     */
    var connected: Boolean? = null
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            Log.i(TAG, "ServiceConnection: connected to service.")
            // We've bound to the service, cast the IBinder and get the service
            val mBinder = iBinder as RemoteLauncherClientService.LocalBinder
            service = mBinder.getService()
            connected = true
            val preferences = getSharedPreferences("app", Context.MODE_PRIVATE)
            // Read once per bind; the observers receive this snapshot, not later changes to the
            // preference.
            val isConnectedAtLeastOnce =
                preferences.getBoolean("CONNECTED_AT_LEAST_ONCE", false)
            Log.i(TAG, "checkConnectedToServer: isConnectedAtLeastOnce: $isConnectedAtLeastOnce")
            Log.i(TAG, "checkConnectedToServer: mService?.isConnectedToServer: " + service?.isConnected)
            Log.i(TAG, "checkConnectedToServer: mService?.pairingCode " + service?.otp)
            // Observed with this activity as lifecycle owner, so the observers stop once it is
            // destroyed.
            service?.connectedLiveData?.observe(this@MainActivity, ConnectedObserver(this@MainActivity, isConnectedAtLeastOnce))
            service?.otpLiveData?.observe(this@MainActivity, PairingCodeObserver(this@MainActivity, isConnectedAtLeastOnce))
            // Outcomes: connected and paired before opens the remote launcher; any pairing code
            // opens the pin screen; never paired with no code also opens it. Paired before but not
            // connected with no code opens nothing and waits for events or observers.
            if (service?.isConnected == true && isConnectedAtLeastOnce) {
                Log.i(TAG, "checkConnectedToServer: already connected. opening remote launcher")
                openRemoteLauncher()
            } else if (service?.otp != null) {
                Log.i(TAG, "checkConnectedToServer: pairing code in service is null. opening pin activity")
                openPinScreen()
            } else if (!isConnectedAtLeastOnce && service?.otp == null) {
                Log.i(TAG, "checkConnectedToServer: not connected to TV even once, pairing code not received")
                openPinScreen()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            Log.e(TAG, "ServiceConnection: disconnected from service.")
            connected = false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectionSuccessfulEvent(event: SocketConnectedEvent) {
        Log.i(TAG, "onConnectionSuccessfulEvent: recevid event")
        openRemoteLauncher()
    }

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val actionBar = supportActionBar
        actionBar?.hide()
        firebaseAnalytics = Firebase.analytics
        val preferences = getSharedPreferences("app", Context.MODE_PRIVATE)
        // Any night mode other than yes, including undefined, counts as day.
        val night: Boolean = when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> false
            Configuration.UI_MODE_NIGHT_YES -> true
            else -> false
        }
        // A saved THEME choice wins; without one the system night state decides.
        val isDarkTheme = preferences.getBoolean("THEME", night)
        val system_theme = preferences.contains("SYSTEM_THEME")
        // Runs only while SYSTEM_THEME is absent, so the first launch records the system state and
        // logs it once.
        if (!system_theme) {
            val editor = preferences.edit()
            editor.putBoolean("SYSTEM_THEME", night)
            editor.apply()
            val params = Bundle()
            params.putString("is_dark", night.toString())
            firebaseAnalytics.logEvent("system_theme", params)
        }
        // setDefaultNightMode applies to the whole app and can recreate activities already
        // started.
        if (isDarkTheme) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = resources.getString(R.string.notification_channel_name_foreground)
            val description = resources.getString(R.string.notification_channel_description_foreground)
            // The channel ID is the string's value, as the service posts its notification on it.
            val channelId = getString(R.string.notification_channel_id_foreground)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = description
            // Hides launcher badges for this channel's notifications.
            channel.setShowBadge(false)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Started before binding so the service keeps running after this activity unbinds, and
        // because BIND_ADJUST_WITH_ACTIVITY alone does not create it.
        startService(Intent(applicationContext, RemoteLauncherClientService::class.java))
        Log.i("MainActivity-Client", "bindService: ")
        // Set here, so onDestroy unbinds even if this screen finishes before the callback.
        connected = bindService(Intent(this, RemoteLauncherClientService::class.java), serviceConnection, Context.BIND_ADJUST_WITH_ACTIVITY)
        // The bind callback has not run yet, so service is null here and these log null.
        Log.i(TAG, "onCreate: " + service?.otpLiveData?.value)
        Log.i(TAG, "onCreate: " + service?.isConnected)
        Log.i(TAG, "onCreate: shared preferences " + preferences.all)
    }

    override public fun onDestroy() {
        super.onDestroy()
        // Registration is also dropped in onPause and onStop; unregistering an unregistered
        // subscriber only gets a warning from EventBus.
        EventBus.getDefault().unregister(this);
        if (connected == true) {
            unbindService(serviceConnection)
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onOtpReceived(event: PairingCodeEvent) {
        // Removing the sticky event stops it from reopening the pin screen on the next register in
        // onResume.
        EventBus.getDefault().removeStickyEvent(PairingCodeEvent::class.java)
        openPinScreen()
    }

    public override fun onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause()
    }

    public override fun onResume() {
        val eventBus = EventBus.getDefault()
        // Guarded because EventBus throws when the same subscriber registers twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
        super.onResume()
    }

    public override fun onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop()
    }

    fun openPinScreen() {
        // Finishing after start keeps this routing screen off the back stack; openRemoteLauncher
        // does the same.
        val intent = Intent(this, PinActivity::class.java)
        startActivity(intent)
        finish()
    }

    fun openRemoteLauncher() {
        val intent = Intent(this, RemoteLauncherActivity::class.java)
        startActivity(intent)
        finish()
    }
}
