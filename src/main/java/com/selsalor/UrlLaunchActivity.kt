package com.selsalor

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import app.eltalio.LaunchedLink
import app.eltalio.EltaLioViewModel
import app.eltalio.EltaLioViewModelFactory
import app.eltalio.LinkPreviewCallback
import app.eltalio.ReconnectEvent
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import io.github.ponnamkarthik.richlinkpreview.RichLinkView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.sql.Date

/**
 * Screen that takes a shared or passed-in text, pulls the first http(s) URL out of it and asks the
 * bound RemoteLauncherClientService to open it. If that service is not connected to its server,
 * the screen hands the URL to MainActivity instead.
 */
class UrlLaunchActivity : AppCompatActivity() {

    val tag = "UrlLaunchActivity"

    lateinit var firebaseAnalytics: FirebaseAnalytics

    var remoteService: RemoteLauncherClientService? = null
    /**
     * Set by bindService in onCreate and by the bind callbacks; onDestroy unbinds while it is true.
     */
    var connected: Boolean? = null

    lateinit var launchingUrlLabel: TextView
    lateinit var launchedUrl: TextView
    lateinit var linkPreview: RichLinkView
    lateinit var openRemote: MaterialButton
    lateinit var launchAgainButton: MaterialButton

    /**
     * Built lazily through the factory on first use, which is the insertLink call after a
     * successful send. The factory takes the repository from the application object, so the
     * application must be a TvAppsApplication.
     */
    val viewModel: EltaLioViewModel by viewModels {
        EltaLioViewModelFactory((application as TvAppsApplication).launchedLinkRepository)
    }

    /**
     * The event is sticky, so a ReconnectEvent posted before this activity registered is still
     * delivered when it registers. Removing it first stops it from firing again on the next
     * registration. The user is then returned to MainActivity and this screen closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onConnectionLostStickyEvent(event: ReconnectEvent) {
        EventBus.getDefault().removeStickyEvent(ReconnectEvent::class.java)
        val myIntent = Intent(this, MainActivity::class.java)
        this.startActivity(myIntent)
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_url_launch)
        supportActionBar?.hide()

        firebaseAnalytics = Firebase.analytics

        linkPreview = findViewById(R.id.link_preview)
        launchedUrl = findViewById(R.id.launched_url)
        launchingUrlLabel = findViewById(R.id.launching_url_label)
        openRemote = findViewById(R.id.open_remote)
        launchAgainButton = findViewById(R.id.launch_again)

        // Reads the current intent, which onNewIntent replaces. The "url" extra wins over
        // EXTRA_TEXT, the same order the service callback uses.
        launchAgainButton.setOnClickListener {
            val url = intent.getStringExtra("url")
            val text = intent?.getStringExtra(Intent.EXTRA_TEXT)
            val bundle = Bundle()
            if (url != null) {
                bundle.putString("url", url)
            }
            firebaseAnalytics.logEvent("launch_url_again", bundle)
            launchUrlFromText(url ?: text)
        }

        openRemote.setOnClickListener {
            firebaseAnalytics.logEvent("open_remote_from_url_launcher", Bundle())
            Log.i(tag, "Opening remote")
            // Three fallbacks in turn: start the installed app, else open its store page through a
            // market: link, else open the web store page if nothing handles market: links.
            val appPackageName = "com.google.android.tv.remote"
            val launchIntent = packageManager.getLaunchIntentForPackage(appPackageName)
            if (launchIntent != null) {
                startActivity(launchIntent)//null pointer check in case package name was not found
            } else {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }

            }
        }

        // Registered here and re-registered in onResume only when absent, because onPause and
        // onStop both unregister.
        EventBus.getDefault().register(this)
        Log.e(tag, "bindService: ")
        // The URL is not launched here; launching waits for onServiceConnected.
        connected = this.bindService(
            Intent(this, RemoteLauncherClientService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        if (connected == true) {
            this.unbindService(serviceConnection)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Later reads of the intent, in the launch-again button and the service callback, now see
        // this intent.
        setIntent(intent)

        val text = intent?.getStringExtra(Intent.EXTRA_TEXT)
        Log.i(tag, "onNewIntent: $text")
        val bundle = Bundle()
        if (text != null) {
            bundle.putString("text", text)
        }
        firebaseAnalytics.logEvent("url_shared", bundle)
        // Only EXTRA_TEXT is read here; a "url" extra on the new intent is ignored.
        launchUrlFromText(text)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            Log.i(tag, "ServiceConnection: connected to service.")
            // The cast requires the service to return its LocalBinder, meaning it runs in the same
            // process.
            val launcherService = (binder as RemoteLauncherClientService.LocalBinder).getService()
            remoteService = launcherService
            connected = true

            val url = intent.getStringExtra("url")
            val text = intent?.getStringExtra(Intent.EXTRA_TEXT)

            // This runs on every connection, including a reconnect after onServiceDisconnected, so
            // the current intent's URL is launched again each time.
            launchUrlFromText(url ?: text)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            Log.e(tag, "ServiceConnection: disconnected from service.")
            connected = false
        }
    }

    fun launchUrlFromText(text: String?) {
        Log.i(tag, "onServiceConnected: text from intent: $text")

        val pattern =
            "https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#?&//=]*)"
        val url = if (text == null) {
            null
        } else {
            pattern.toRegex().find(text)?.value
        }
        val bundle = Bundle()
        if (text != null) {
            bundle.putString("text", text)
        }
        if (url != null) {
            bundle.putString("url", url)
        }
        // Logged even when no URL was found, so the event also counts failed parses.
        firebaseAnalytics.logEvent(
            "url_launched",
            bundle
        )

        // Covers both null text and text with no match.
        if (url == null) {
            launchingUrlLabel.text = "Invalid URL!"
            launchedUrl.text = ""
            return
        }

        launchingUrlLabel.text = "Launching URL"
        launchedUrl.text = url

        Log.i(tag, "onServiceConnected: parsed URL: $url")
        // A null remoteService, meaning the service is not yet bound, is treated the same as a
        // disconnected server.
        if (remoteService?.isConnected == true) {
            Log.i(
                tag,
                "onServiceConnected: connected to server. Launching $url via null"
            )
            remoteService?.sendMessage("open_url:$url")
            val c = LinkPreviewCallback(this, url)
            linkPreview.setLink(url, c)
            // The link is recorded with the current time; the last three fields are left null.
            viewModel.insertLink(LaunchedLink(url, Date(java.util.Date().time), null, null, null))
        } else {
            Log.i(tag, "onServiceConnected: not connected to server. Redirecting to pin screen")
            // The parsed URL goes to MainActivity as the "url" extra, and this activity finishes.
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.putExtra("url", url)
            startActivity(intent)
            finish()
        }
    }
}
