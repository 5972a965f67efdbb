package com.selsalor.host

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import app.eltalio.EltaLioViewModelFactory
import app.eltalio.TvAppViewModelFactory
import com.google.firebase.FirebaseApp
import com.mukesh.OtpView
import com.selsalor.MainActivity
import com.selsalor.PinActivity
import com.selsalor.R
import com.selsalor.RemoteLauncherActivity
import com.selsalor.RemoteLauncherClientService
import com.selsalor.TvAppDatabase
import com.selsalor.TvAppsApplication
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.TvStandIn
import java.io.Closeable
import java.io.IOException
import java.time.Duration
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The part of Android that Robolectric does not play: a new process (the app's singletons
 * cleared, Firebase and Picasso initialized as their providers do), the service created on the
 * app's first start and its binder handed to the app's bindService calls, each startService
 * delivered to it, and each activity that the app starts started in turn. A TV stand-in given is
 * on the network from the start, and closed with the host.
 */
class Host(private val tv: TvStandIn? = null) : Closeable {
    val app = RuntimeEnvironment.getApplication() as TvAppsApplication
    val service = Robolectric.buildService(RemoteLauncherClientService::class.java)
    private val live = mutableListOf<ActivityController<out Activity>>()
    /** Every activity that the app started, its own and other apps' (home screen, store, remote). */
    val started = mutableListOf<Intent>()
    private var startId = 0

    init {
        for ((owner, field) in listOf(
            TvAppDatabase::class.java to "instance", TvAppViewModelFactory::class.java to "instance",
            EltaLioViewModelFactory::class.java to "instance", EventBus::class.java to "defaultInstance",
            Picasso::class.java to "singleton"
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        Picasso.setSingletonInstance(Picasso.Builder(app).addRequestHandler(OffTheMachine).build())
        TvNsd.tvPort = tv?.port()
        service.create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RemoteLauncherClientService::class.java), service.get().onBind(Intent())
        )
    }

    val current: Activity get() = live.last().get()

    /** Starts the app from its launcher icon. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)): Host {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        step()
        return this
    }

    /** Runs the main thread, and what the app starts, until [done] holds; false on time-out. */
    fun runUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            step()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val shadowApp = shadowOf(app)
        while (true) {
            val started = shadowApp.nextStartedActivity ?: shadowApp.nextStartedService ?: break
            if (started.component?.className == RemoteLauncherClientService::class.java.name) {
                service.withIntent(started).startCommand(0, ++startId)
            } else {
                start(started)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        val top = live.lastOrNull()
        for (finished in live.filter { it.get().isFinishing }) {
            if (finished === live.last()) finished.pause().stop()
            finished.destroy()
            live.remove(finished)
        }
        if (top != null && top !in live) live.lastOrNull()?.restart()?.resume()
    }

    private fun start(intent: Intent) {
        started += intent
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className ?: return
        val activityClass = Class.forName(name).asSubclass(Activity::class.java)
        val top = live.lastOrNull()
        val info = app.packageManager.getActivityInfo(ComponentName(app, activityClass), 0)
        if (top != null && top.get().javaClass == activityClass && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            top.newIntent(intent)
            return
        }
        top?.pause()?.stop()
        live += Robolectric.buildActivity(activityClass, intent).setup()
    }

    /** The texts that the screen on top shows. */
    fun visibleTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(current.window.decorView)
        return texts
    }

    /** First start: the user types the code that the TV shows. */
    fun pair() {
        launch()
        check(runUntil { current is PinActivity && preferences().contains("OTP") })
        current.findViewById<OtpView>(R.id.otp_view).setText(tv!!.pairingCode)
        check(runUntil { current is RemoteLauncherActivity })
    }

    /** A later start, paired before: the launcher opens once the TV is reached. */
    fun startPaired() {
        preferences().edit().putBoolean("CONNECTED_AT_LEAST_ONCE", true).commit()
        launch()
        check(runUntil { current is RemoteLauncherActivity })
    }

    fun preferences() = app.getSharedPreferences("app", Context.MODE_PRIVATE)

    override fun close() {
        for (controller in live.reversed()) controller.pause().stop().destroy()
        live.clear()
        if (startId > 0) service.destroy()
        TvNsd.reset()
        tv?.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** This machine reaches no other host: images of other hosts fail to load, as offline. */
    private object OffTheMachine : RequestHandler() {
        override fun canHandleRequest(data: Request) =
            data.uri.scheme?.startsWith("http") == true && data.uri.host !in listOf("127.0.0.1", "localhost")

        override fun load(request: Request, networkPolicy: Int): Result = throw IOException("offline: ${request.uri}")
    }

    companion object {
        /** The TV stand-in with its own list of apps, on a free port. */
        fun tvStandIn(apps: Path = Paths.get("stubs/servers/tv-apps.tsv")) = TvStandIn(0, apps, "Living room TV")
    }
}
