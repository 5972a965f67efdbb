/*
 * Main screen after pairing. It shows the connected device model, a list of apps fed by
 * AppListViewModel and a history of launched links fed by EltaLioViewModel, with both LiveData
 * sources observed in onCreate. It also offers a light/dark theme toggle, persisted under "THEME"
 * in the "app" preferences, and a refresh button that posts LoggedEvent on the default EventBus.
 * While resumed, it receives two sticky bus events: AppListEvent hides the loading indicator, and
 * ReconnectEvent sends the user back to MainActivity. Each sticky event is removed once handled so
 * that a later registration does not receive it again.
 */
package com.selsalor

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.view.Gravity
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import app.eltalio.AppListAdapter
import app.eltalio.AppListEvent
import app.eltalio.AppListViewModel
import app.eltalio.LaunchedLink
import app.eltalio.LaunchedLinkAdapter
import app.eltalio.EltaLioViewModel
import app.eltalio.EltaLioViewModelFactory
import app.eltalio.LoggedEvent
import app.eltalio.ReconnectEvent
import app.eltalio.TvAppViewModelFactory
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date

class RemoteLauncherActivity : AppCompatActivity() {

    private lateinit var deviceName: TextView
    private lateinit var tvIcon: ImageView
    private lateinit var userInstalledApps: RecyclerView
    private lateinit var launchedUrlHistory: RecyclerView
    private lateinit var switchToLight: ImageView
    private lateinit var switchToDark: ImageView
    private lateinit var refreshAppList: MaterialButton
    private lateinit var loadingApps: LinearLayout
    lateinit var firebaseAnalytics: FirebaseAnalytics

    private val logTag = "RemoteLauncherActivity"

    // Load these view models from the app
    private val appListViewModel: AppListViewModel by viewModels {
        // The repository comes from the application object, so the Application class must be
        // TvAppsApplication or this cast fails the first time the view model is read.
        TvAppViewModelFactory((application as TvAppsApplication).appRepository)
    }
    private val linksViewModel: EltaLioViewModel by viewModels {
        // viewModels is lazy, so launchedLinkRepositoryLazy is only forced the first time
        // linksViewModel is read.
        EltaLioViewModelFactory((application as TvAppsApplication).launchedLinkRepository)
    }

    /**
     * Sends the user to the home screen instead of calling super, so this activity is not finished
     * and stays in its task.
     */
    override fun onBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onConnectionLostStickyEvent(event: ReconnectEvent) {
        // The sticky copy is removed before anything else so that it is not redelivered on a later
        // registration, for example after this activity is recreated.
        EventBus.getDefault().removeStickyEvent(ReconnectEvent::class.java)
        getFirebaseAnalytics(this).logEvent("connection_lost", Bundle())
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_remote_launcher)

        deviceName = findViewById(R.id.connected_device_name)
        tvIcon = findViewById(R.id.connected_tv_icon)
        userInstalledApps = findViewById(R.id.installed_app_list)
        launchedUrlHistory = findViewById(R.id.launched_url_history)
        loadingApps = findViewById(R.id.loading_apps)
        refreshAppList = findViewById(R.id.refresh_app_list)
        firebaseAnalytics = Firebase.analytics
        switchToDark = findViewById(R.id.switch_to_dark)
        switchToLight = findViewById(R.id.switch_to_light)
        val theme = getSharedPreferences("app", Context.MODE_PRIVATE)
        // With no saved value, the default follows the system night mode. For example, on a first
        // launch with the device in night mode, isDarkTheme is true and the light switch is shown.
        val isDarkTheme =
            theme.getBoolean("THEME", resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)

        // Each switch saves the choice, applies it to the whole app through setDefaultNightMode
        // and recreates the activity. The next onCreate reads the saved value and sets the icons
        // again.
        switchToDark.setOnClickListener {
            switchToDark.visibility = View.GONE
            switchToLight.visibility = View.VISIBLE
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            val sp = theme.edit()
            sp.putBoolean("THEME", true)
            sp.apply()
            getFirebaseAnalytics(this).logEvent("set_dark_theme", Bundle())
            recreate()
        }

        switchToLight.setOnClickListener {
            switchToDark.visibility = View.VISIBLE
            switchToLight.visibility = View.GONE
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            val sp = theme.edit()
            sp.putBoolean("THEME", false)
            sp.apply()
            getFirebaseAnalytics(this).logEvent("set_light_theme", Bundle())
            recreate()
        }

        // Only the icon for switching to the other theme is visible.
        if(isDarkTheme) {
            switchToLight.visibility = View.VISIBLE
            switchToDark.visibility = View.GONE
        } else {
            switchToLight.visibility = View.GONE
            switchToDark.visibility = View.VISIBLE
        }

        // Both entries carry the time this screen was created. They are shown until linksViewModel
        // emits a non-empty list.
        val dateTime = java.sql.Date(Date().time)
        val dateTime1 = java.sql.Date(Date().time)
        val linksArray: Array<LaunchedLink> = arrayOf(
            LaunchedLink(
                "https://youtu.be/dBB-SEwUVPY",
                dateTime,
                "Dwight's version of Christmas is somewhat different to most!Watch The Office US on Google Play: https://goo.gl/zV92hg & iTunes https://goo.gl/qbYX3YSubscribe...",
                "YouTube: Dwight's Christmas Rock Out - The Office US",
                "https://i.ytimg.com/vi/dBB-SEwUVPY/maxresdefault.jpg"
            ),
            LaunchedLink(
                "https://www.netflix.com/title/70300800?s=a&trkid=13747225&t=more",
                dateTime1,
                "He's a half-horse, half-man, has-been TV star who drinks a bit too much. He's really got a lot going on right now. Watch trailers & learn more.",
                "Netflix: BoJack Horseman",
                "https://occ-0-2611-3663.1.nflxso.net/dnm/api/v6/E8vDc_W8CLv7-yMQu8KMEC7Rrr8/AAAABVsk3Aq5bmbiV4adK8tSKncPgSgpuvkRFK2jxcr-dqpWRGPKIBQcK9Oa530Z5fpqH-EXD8_pAYwgH8Mv3uTclpNDnJSB.jpg?r=622"
            )
        )

        val sampleLinks = linksArray.asList()
        val historyAdapter = LaunchedLinkAdapter(sampleLinks, firebaseAnalytics)
        launchedUrlHistory.adapter = historyAdapter

        // The adapter starts empty and is filled later through submitList in the apps observer.
        val itemDiffCallback = AppListAdapter.ItemDiffCallback()
        val adapter = AppListAdapter(itemDiffCallback, firebaseAnalytics)
        userInstalledApps.adapter = adapter

        // Sets adapter.expanded from the tag "show_more" or "show_less". Any other tag leaves it
        // unchanged, and the whole list is redrawn in every case.
        userInstalledApps.setOnClickListener {
            if (it.tag == "show_more") {
                adapter.expanded = true
            } else if (it.tag == "show_less") {
                adapter.expanded = false
            }
            adapter.notifyDataSetChanged()
        }

        // Read from the same "app" preferences. If no model was saved, the label shows empty text,
        // but both the label and the icon are still made visible.
        val deviceModel = theme.getString("CONNECTED_DEVICE_MODEL", null)

        deviceName.text = deviceModel
        deviceName.visibility = View.VISIBLE
        tvIcon.visibility = View.VISIBLE

        refreshAppList.setOnClickListener {
            // Adding 360 on every click leaves the icon's final orientation unchanged.
            refreshAppList.rotation = refreshAppList.rotation + 360

            // rotate icon around it's center
            val rotate = RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            // A repeatCount of 1 plays the turn twice, so one click spins the icon for about 4000
            // ms.
            rotate.repeatCount = 1
            rotate.duration = 2000
            refreshAppList.animation = rotate
            refreshAppList.startAnimation(rotate)
            val toast =
                Toast.makeText(this, "Refreshing apps from TV..", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP, 0, 200)
            toast.show()
            // The refresh is requested only by posting LoggedEvent. Nothing here waits for a
            // reply, and the list changes only when apps emits again.
            EventBus.getDefault().post(LoggedEvent())
            getFirebaseAnalytics(this).logEvent("refresh_app_list", Bundle())
        }

        // An empty list counts as still loading, so the indicator is shown while the empty list is
        // still submitted. onTvAppsReceivedEvent can also hide the indicator.
        appListViewModel.apps.observe(this) { apps ->
            if (apps.isEmpty()) {
                loadingApps.visibility = View.VISIBLE
            } else {
                loadingApps.visibility = View.INVISIBLE
            }
            Log.i(logTag, "onCreate: apps loaded")
            adapter.submitList(apps)
        }

        // Empty emissions are ignored, so the history never becomes empty once shown. A non-empty
        // list replaces the adapter's list and redraws all of it.
        linksViewModel.links.observe(this) { links ->
            Log.i(logTag, "onCreate: apps loaded")
            if (links.isNotEmpty()) {
                historyAdapter.links = links
                historyAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onPause() {
        // Unregistering stops both sticky subscribers while paused. Sticky events posted in the
        // meantime are kept by EventBus and delivered on the next register in onResume.
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        // Guarded because onResume follows every onPause and EventBus throws on a second register
        // of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        super.onResume()
    }
    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onTvAppsReceivedEvent(event: AppListEvent) {
        // Removed so that the event is handled only once. The list contents themselves arrive
        // through appListViewModel, not through this event.
        EventBus.getDefault().removeStickyEvent(AppListEvent::class.java)
        loadingApps.visibility = View.INVISIBLE
    }

    companion object {
        /**
         * Returns the activity's own analytics instance. It is called from the click lambdas,
         * where this refers to the activity.
         */
        private fun getFirebaseAnalytics(activity: RemoteLauncherActivity): FirebaseAnalytics {
            return activity.firebaseAnalytics
        }
    }
}
