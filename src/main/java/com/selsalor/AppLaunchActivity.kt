/*
 * Turns a chosen app's package name and label, taken from the intent extras, into an "open_app:"
 * command sent through the bound RemoteLauncherClientService. When the service reports no server
 * connection, it forwards the extras to MainActivity and finishes instead. Binding starts in
 * onCreate, and onServiceConnected runs launchApp, which fills the views that onCreate found, so
 * the command goes out without a tap. The stored icon under filesDir/RemoteLauncher/Images is
 * shown and reused for a pinned home-screen shortcut that reopens this activity with the same
 * extras. A sticky ReconnectEvent sends the user back to MainActivity, and button clicks go
 * through ButtonClickListener, which calls back into launchApp.
 */
package com.selsalor

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import app.eltalio.ReconnectEvent

import java.io.File
import java.io.FileInputStream

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// this activity is responsible for holding data about the selected app to launch and
//then passing it to the service
class AppLaunchActivity : AppCompatActivity() {
    // Private data
    private lateinit var appLogo: ImageView
    private lateinit var launchInfo: TextView
    private lateinit var addToHomeScreenButton: MaterialButton
    private lateinit var openRemoteButton: MaterialButton
    private lateinit var launchAgainButton: MaterialButton
    /**
     * Null until onServiceConnected, so a launchApp call before the bind completes takes the
     * redirect branch to MainActivity.
     */
    private var service: RemoteLauncherClientService? = null
    /**
     * Three states: null before bindService, then its return value, true once connected and false
     * after the service disconnects.
     */
    private var connected: Boolean? = null
    /**
     * Public so ButtonClickListener can log under the same tag.
     */
    val TAG = "AppLaunchActivity"

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            Log.i(TAG, "ServiceConnection: connected to service.")
            // We've bound to the service, cast the IBinder and get the service
            val mBinder = iBinder as RemoteLauncherClientService.LocalBinder
            service = mBinder.getService()
            connected = true
            // If the system reconnects later, this runs again and repeats the launch attempt.
            launchApp()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            Log.e(TAG, "ServiceConnection: disconnected from service.")
            connected = false
        }
    }

    /**
     * Sticky, so a ReconnectEvent posted before this activity registered is delivered as soon as
     * it registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onConnectionLostStickyEvent(event: ReconnectEvent) {
        // Removing the sticky event keeps it from firing again on the next register, which
        // onResume does after every onPause.
        EventBus.getDefault().removeStickyEvent(ReconnectEvent::class.java)
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing keeps this screen off the back stack once the user is sent to reconnect.
        finish()
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_launch)
        val actionBar = supportActionBar
        actionBar?.hide()
        firebaseAnalytics = Firebase.analytics
        // Registered here and re-registered in onResume only when absent, since EventBus throws on
        // a second register of the same subscriber.
        EventBus.getDefault().register(this)
        Log.e(TAG, "bindService: ")
        // BIND_AUTO_CREATE creates the service if needed; the callback arrives later on the main
        // thread, after the views below are found, which launchApp needs.
        connected = bindService(Intent(this, RemoteLauncherClientService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        appLogo = findViewById(R.id.app_logo)
        launchInfo = findViewById(R.id.launch_info)
        addToHomeScreenButton = findViewById(R.id.add_to_home_screen)
        openRemoteButton = findViewById(R.id.open_remote)
        launchAgainButton = findViewById(R.id.launch_again)
        // Action codes match ButtonClickListener: 0 opens the remote app, 1 repeats launchApp.
        openRemoteButton.setOnClickListener(ButtonClickListener(0, this))
        launchAgainButton.setOnClickListener(ButtonClickListener(1, this))
        // Wired here so the shortcut button works before the bind completes; launchApp calls it
        // again after each send.
        setupHomeScreenShortcut()
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Unbinding is skipped unless bindService or onServiceConnected has set connected to true.
        if (connected == true) {
            unbindService(serviceConnection)
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // set the coming intent to ensure that the next usage of getIntent() returns this new value
        setIntent(intent)
        // With the bind already done this sends the new package at once; if service is still null
        // it redirects to MainActivity instead.
        launchApp()
    }

    public override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this);
    }

    public override fun onResume() {
        super.onResume()
        val eventBus = EventBus.getDefault()
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    public override fun onStop() {
        super.onStop()
        // Also unregistered in onPause; EventBus only logs a warning when asked to unregister a
        // subscriber that is not registered.
        EventBus.getDefault().unregister(this);
    }

    // Sends a command to the remote launcher via the service
    // The format is "open_app:APP_PACKAGE_NAME"
    fun launchApp() {
        // A missing extra is interpolated as the text null, so the label reads "Launching null"
        // and the command becomes "open_app:null".
        val package_name = intent.getStringExtra("package_name")
        val label = intent.getStringExtra("label")
        val preferences = getSharedPreferences("app", Context.MODE_PRIVATE)
        // Falls back to "Android TV" when no device model has been stored.
        val tvName = preferences.getString("CONNECTED_DEVICE_MODEL", "Android TV")
        launchInfo.text = "Launching $label \n in $tvName"
        val directoryImages = File(filesDir, "RemoteLauncher" + File.separator.toString() + "Images")
        // For package com.example.app the icon path is
        // filesDir/RemoteLauncher/Images/com.example.app.jpeg.
        var appImageFile = File(directoryImages, "$package_name.jpeg")
        if (appImageFile.exists()) {
            // use closes the stream; decodeStream gives null for an undecodable file, which leaves
            // the view without an image.
            val bitmap: Bitmap? = FileInputStream(appImageFile).use { BitmapFactory.decodeStream(it) }
            appLogo.setImageBitmap(bitmap)
        }
        addToHomeScreenButton.text = "Add $label to Home screen"
        // Needs a bound service and isConnected exactly true; the comparison treats null as not
        // connected.
        if (service != null && service!!.isConnected == true) {
            Log.i(TAG, "onServiceConnected: connected to server. Launching $label")
            // For package com.example.app the message is "open_app:com.example.app".
            service?.sendMessage("open_app:$package_name")
            setupHomeScreenShortcut()
        } else {
            Log.i(TAG, "onServiceConnected: not connected to server. Redirecting to pin screen")
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.putExtra("package_name", package_name)
            intent.putExtra("label", label)
            startActivity(intent)
            // Finishing means back from MainActivity does not return here.
            finish()
        }
    }

    /**
     * Re-reads the extras and icon on each call and replaces the button's click listener with one
     * capturing them, so after onNewIntent the shortcut matches the new app. Below Android 8.0 it
     * instead shows the toast on every call, including from onCreate and after each send.
     */
    fun setupHomeScreenShortcut() {
        val package_name = intent.getStringExtra("package_name")
        val label = intent.getStringExtra("label")
        val directoryImages = File(filesDir, "RemoteLauncher" + File.separator.toString() + "Images")
        var appImageFile = File(directoryImages, "$package_name.jpeg")
        var bitmap: Bitmap? = null
        if (appImageFile.exists()) {
            // Decoded now and captured by the listener, so a later change to the file is seen only
            // when this method runs again.
            bitmap = FileInputStream(appImageFile).use { BitmapFactory.decodeStream(it) }
        }

        // Pinned shortcuts is an android 8.0+ feature
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addToHomeScreenButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    firebaseAnalytics.logEvent("add_to_home_screen") {
                        // The app parameter is logged only when a package name is present.
                        if (package_name != null) {
                            param("app", package_name)
                        }
                    }
                    val shortcutManager = getSystemService(
                        ShortcutManager::class.java
                    )
                    // The non-null assertion expects ShortcutManager on 8.0+; when the launcher
                    // cannot pin shortcuts, a click only logs the event.
                    if (shortcutManager!!.isRequestPinShortcutSupported) {
                        // Targets this activity, so tapping the shortcut reopens it with the same
                        // extras and launchApp runs again after binding or through onNewIntent.
                        val intent = Intent(this@AppLaunchActivity, AppLaunchActivity::class.java)
                        intent.putExtra("package_name", package_name)
                        intent.putExtra("label", label)
                        // A shortcut intent needs an action, so ACTION_VIEW is set.
                        intent.action = Intent.ACTION_VIEW

                        var pinnedShortcutInfo: ShortcutInfo? = null
                        var pinnedShortcutCallbackIntent: Intent? = null
                        // The shortcut ID is the package name, so pinning the same app again
                        // reuses that ID. Without a stored icon the shortcut shows the TV icon.
                        pinnedShortcutInfo = if (label != null && package_name != null) {
                            ShortcutInfo.Builder(this@AppLaunchActivity, package_name)
                                .setShortLabel(label)
                                .setIcon(
                                    bitmap?.let { Icon.createWithBitmap(it) }
                                        ?: Icon.createWithResource(this@AppLaunchActivity, R.drawable.ic_baseline_tv_24)
                                )
                                .setIntent(intent)
                                .build()
                        } else {
                            null
                        }
                        if (pinnedShortcutInfo != null) {
                            // The system broadcasts this result intent back once the user confirms
                            // the pin.
                            pinnedShortcutCallbackIntent =
                                shortcutManager.createShortcutResultIntent(pinnedShortcutInfo)
                        }
                        // No result intent means no callback; requestPinShortcut accepts a null
                        // IntentSender.
                        val successCallback = if (pinnedShortcutCallbackIntent == null) null else PendingIntent.getBroadcast(
                            this@AppLaunchActivity, /* request code */
                            0,  /* intent */
                            pinnedShortcutCallbackIntent,  /* flags */
                            0
                        )
                        // When there is no label or package name, no shortcut is built and nothing
                        // is requested.
                        if (pinnedShortcutInfo != null) {
                            // Asks the launcher to show its pin confirmation; the shortcut is
                            // added only if the user accepts.
                            shortcutManager.requestPinShortcut(
                                pinnedShortcutInfo, successCallback?.intentSender
                            )
                        }
                    }
                }
            })
        } else {
            Toast.makeText(this, "Not supported in your device!", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val DEFAULT_ACTION = 0

        /**
         * Exposes the private analytics instance to ButtonClickListener; it is lateinit, so
         * calling this before onCreate throws.
         */
        fun getFirebaseAnalytics(activity: AppLaunchActivity): FirebaseAnalytics {
            return activity.firebaseAnalytics
        }

    }
}
