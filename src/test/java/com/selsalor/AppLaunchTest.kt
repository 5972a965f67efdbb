package com.selsalor

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsalor.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Launch an app on the TV, open the remote app, pin a shortcut. */
@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    private val tv = Host.tvStandIn()
    private val host = Host(tv)
    /**
     * The open-remote button looks for this package, and the expected store URLs below are built
     * from it.
     */
    private val remotePackage = "com.google.android.tv.remote"

    @After
    fun close() = host.close()

    /**
     * Either extra may be null, for the cases with no label or no package. NEW_TASK is needed
     * because the application context starts the activity.
     */
    private fun launchScreen(label: String?, packageName: String?) = Intent(host.app, AppLaunchActivity::class.java)
        .putExtra("package_name", packageName).putExtra("label", label).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Only lines for this label are counted, so launches of Kodi and VLC are told apart, and
     * repeated launches raise the count.
     */
    private fun launches(label: String) = tv.shown.count { it.startsWith("launching $label (") }

    /**
     * Waiting for Kodi's saved icon file ensures the logo and list icons are on disk before they
     * are checked.
     */
    private fun startPairedWithIcons() {
        host.startPaired()
        assertTrue(host.runUntil { File(host.app.filesDir, "RemoteLauncher/Images/org.xbmc.kodi.jpeg").exists() })
    }

    private fun click(id: Int) {
        // step lets the work queued by the click run before the next check.
        host.current.findViewById<Button>(id).performClick()
        host.step()
    }

    @Test
    fun tappingAnAppLaunchesItOnTheTvAgainAndAnotherOne() {
        startPairedWithIcons()
        val list = host.current.findViewById<RecyclerView>(R.id.installed_app_list)
        // 12 rows is the collapsed list, 11 apps plus the Show more row. Row 6 is Kodi, as the
        // launch count below checks.
        assertTrue(host.runUntil { list.adapter!!.itemCount == 12 })
        list.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
        assertTrue(host.runUntil { host.current is AppLaunchActivity && launches("Kodi") == 1 })
        assertEquals("Launching Kodi \n in Living room TV", host.current.findViewById<TextView>(R.id.launch_info).text)
        val logo = host.current.findViewById<ImageView>(R.id.app_logo).drawable
        // The logo must come from the saved icon, not the TV placeholder drawable.
        assertNotEquals(R.drawable.ic_baseline_tv_24, shadowOf(logo).createdFromResId)
        click(R.id.launch_again)
        assertTrue(host.runUntil { launches("Kodi") == 2 })
        val screen = host.current
        // A second request while the screen is open reuses that same activity to launch VLC, as
        // assertSame checks.
        host.app.startActivity(launchScreen("VLC", "org.videolan.vlc"))
        assertTrue(host.runUntil { launches("VLC") == 1 })
        assertSame(screen, host.current)
    }

    @Test
    fun notConnectedHandsTheAppToMain() {
        // Nothing is paired here, so the screen hands the same extras on to MainActivity instead
        // of launching.
        host.app.startActivity(launchScreen("Kodi", "org.xbmc.kodi"))
        assertTrue(host.runUntil { host.current !is AppLaunchActivity })
        val main = host.started.last { it.component?.className == MainActivity::class.java.name }
        assertEquals("org.xbmc.kodi", main.getStringExtra("package_name"))
        assertEquals("Kodi", main.getStringExtra("label"))
    }

    /** Taps "open remote" on the app launch screen, then on the URL launch screen. */
    private fun openRemoteOnBothScreens(): List<Intent> {
        // Pairs first so that both screens stay open. It returns the intent that each tap on open
        // remote started, first from the app screen, then from the URL screen.
        host.startPaired()
        host.app.startActivity(launchScreen("Kodi", "org.xbmc.kodi"))
        assertTrue(host.runUntil { host.current is AppLaunchActivity })
        click(R.id.open_remote)
        // The most recently started intent is the one from the tap just made.
        val fromAppScreen = host.started.last()
        // The URL only has to open the screen; nothing needs to answer it.
        host.app.startActivity(Intent(host.app, UrlLaunchActivity::class.java).putExtra("url", "http://127.0.0.1:1/x.html")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        assertTrue(host.runUntil { host.current is UrlLaunchActivity })
        click(R.id.open_remote)
        return listOf(fromAppScreen, host.started.last())
    }

    private fun installActivity(name: ComponentName, filter: IntentFilter) {
        // Both the activity and its filter are needed for intent resolution to find it.
        shadowOf(host.app.packageManager).addActivityIfNotPresent(name)
        shadowOf(host.app.packageManager).addIntentFilterForActivity(name, filter)
    }

    /**
     * A VIEW filter with DEFAULT category for one scheme, standing for an app that opens those
     * links.
     */
    private fun viewer(scheme: String) = IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme(scheme)
    }

    @Test
    fun openRemoteStartsTheInstalledRemoteApp() {
        installActivity(ComponentName(remotePackage, "$remotePackage.Main"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(openRemoteOnBothScreens().all { it.component?.packageName == remotePackage })
    }

    @Test
    fun openRemoteWithoutItOpensItsStorePageElseTheWebPage() {
        // With this set, starting an activity that nothing resolves throws, so the screen must
        // pick a target that is installed.
        shadowOf(host.app).checkActivities(true)
        installActivity(ComponentName("web", "web.Browser"), viewer("https"))
        // With only an https handler present, both screens fall back to the Play web page.
        assertTrue(openRemoteOnBothScreens().all { it.data.toString() == "https://play.google.com/store/apps/details?id=$remotePackage" })
        installActivity(ComponentName("store", "store.Store"), viewer("market"))
        // Clearing the list lets single() see only this tap's intent.
        host.started.clear()
        click(R.id.open_remote)
        assertEquals("market://details?id=$remotePackage", host.started.single().data.toString())
    }

    @Test
    fun addToHomeScreenPinsAShortcutThatLaunchesTheApp() {
        startPairedWithIcons()
        host.app.startActivity(launchScreen("Kodi", "org.xbmc.kodi"))
        assertTrue(host.runUntil { launches("Kodi") == 1 })
        assertEquals("Add Kodi to Home screen", host.current.findViewById<Button>(R.id.add_to_home_screen).text)
        click(R.id.add_to_home_screen)
        // single() also checks that exactly one shortcut was pinned.
        val shortcut = host.app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("org.xbmc.kodi", shortcut.id)
        assertEquals("Kodi", shortcut.shortLabel)
        assertNotNull(shortcut.icon)
        // Replaying the pinned intent must launch Kodi on the TV a second time.
        host.app.startActivity(Intent(shortcut.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        assertTrue(host.runUntil { launches("Kodi") == 2 })
    }

    @Test
    fun addToHomeScreenWithoutIconPinsTheTvIconAndWithoutLabelOrPackageAsksNothing() {
        host.startPaired()
        // The three cases are both label and package, no label, and no package. Only the first may
        // pin a shortcut, and single() below checks that.
        for ((label, packageName) in listOf("None" to "com.none", null to "com.nolabel", "No package" to null)) {
            host.app.startActivity(launchScreen(label, packageName))
            // A null label renders as "null" in the template, so the no-label case expects "Add
            // null to Home screen".
            assertTrue(host.runUntil { host.current.findViewById<Button>(R.id.add_to_home_screen)?.text == "Add $label to Home screen" })
            click(R.id.add_to_home_screen)
        }
        val shortcut = host.app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("com.none", shortcut.id)
        // This test never waits for icons, so com.none has no saved icon and gets the TV drawable.
        assertEquals(R.drawable.ic_baseline_tv_24, shortcut.icon.resId)
    }
}
