package com.selsalor

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.eltalio.AppListAdapter
import app.eltalio.requestAppList
import com.selsalor.host.Host
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption.APPEND
import kotlin.concurrent.thread

/** The TV's app list, its icons and refresh. */
@RunWith(RobolectricTestRunner::class)
class AppListTest {
    /**
     * This is absolute, so the icon paths written into the TSV copy do not depend on the directory
     * that reads them.
     */
    private val icons = Paths.get("stubs/servers/icons").toAbsolutePath()
    /** The stand-in's list of apps in a file that the test may change. */
    private val apps = Files.write(
        Files.createTempFile("tv-apps", ".tsv"),
        Files.readAllLines(Paths.get("stubs/servers/tv-apps.tsv")).map { it.replace("\ticons/", "\t$icons/") }
    )
    private val tv = Host.tvStandIn(apps)
    private val host = Host(tv)

    @After
    fun close() {
        host.close()
        // The temp file outlives the test unless it is deleted here.
        Files.delete(apps)
    }

    private fun addApp(label: String, packageName: String) =
        Files.write(apps, listOf("$label\t$packageName\t$icons/org.xbmc.kodi.png"), APPEND)

    /**
     * Each list the TV sends is logged with a line starting "sending".
     */
    private fun listsSent() = tv.shown.count { it.startsWith("sending") }

    private fun list() = host.current.findViewById<RecyclerView>(R.id.installed_app_list)

    private fun row(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView

    private fun label(position: Int) = row(position).findViewById<TextView>(R.id.app_item).text.toString()

    private fun icon(packageName: String) = File(host.app.filesDir, "RemoteLauncher/Images/$packageName.jpeg")

    /**
     * This blocks for the first value of the repository's Flow, that is, the apps stored right
     * now.
     */
    private fun storedApps() = runBlocking { host.app.appRepository.apps.first() }

    @Test
    fun pairedPhoneListsTheTvsAppsWithTheirIcons() {
        host.pair()
        // There are 14 stored apps, and the collapsed list shows 11 of them plus the Show more
        // row, giving 12.
        assertTrue(host.runUntil { list().adapter!!.itemCount == 12 && storedApps().size == 14 })
        assertTrue(host.runUntil { storedApps().all { icon(it.packageName).exists() } })
        assertEquals("Living room TV", host.current.findViewById<TextView>(R.id.connected_device_name).text)
        // The loading indicator must be hidden once the list has arrived.
        assertEquals(View.INVISIBLE, host.current.findViewById<View>(R.id.loading_apps).visibility)
        assertEquals("YouTube", label(0))
        val firstIcon = row(0).findViewById<ImageView>(R.id.app_icon).drawable
        assertNotEquals(R.drawable.ic_baseline_tv_24, shadowOf(firstIcon).createdFromResId)
    }

    @Test
    fun showMoreExpandsAndShowLessCollapses() {
        host.startPaired()
        assertTrue(host.runUntil { list().adapter!!.itemCount == 12 })
        assertEquals("Show more", label(11))
        row(11).performClick()
        // Expanded, the list shows all 14 apps plus Show less, giving 15. Row 12 is the first app
        // that was hidden.
        assertTrue(host.runUntil { list().adapter!!.itemCount == 15 })
        assertEquals("Settings", label(12))
        assertEquals("Show less", label(14))
        row(14).performClick()
        assertTrue(host.runUntil { list().adapter!!.itemCount == 12 })
    }

    @Test
    fun shortListShowsEveryAppAndNoToggleRow() {
        // Three apps fit without a toggle row, so the count must be exactly 3.
        Files.write(apps, Files.readAllLines(apps).take(3))
        host.startPaired()
        // Waiting for row 2 to be bound, not just the count, makes the label reads below safe.
        assertTrue(host.runUntil { list().findViewHolderForAdapterPosition(2) != null })
        assertEquals(3, list().adapter!!.itemCount)
        assertEquals(listOf("YouTube", "Netflix", "Prime Video"), (0..2).map { label(it) })
    }

    @Test
    fun refreshShowsTheTvsChangedList() {
        host.startPaired()
        // The initial sends settle at 2 first, so the refresh is the only way a third can appear.
        assertTrue(host.runUntil { listsSent() == 2 })
        addApp("Zeta TV", "com.zeta")
        host.current.findViewById<View>(R.id.refresh_app_list).performClick()
        // This waits until the appended app reaches the adapter's current list.
        assertTrue(host.runUntil { (list().adapter as AppListAdapter).currentList.any { it.name == "Zeta TV" } })
        assertEquals(3, listsSent())
    }

    @Test
    fun requestAppListAsksOnlyWhileNoAppIsStored() {
        host.startPaired()
        assertTrue(host.runUntil { listsSent() == 2 && storedApps().size == 14 })
        requestAppList(host.service.get())
        // While apps are stored, the request sends nothing, so no new list arrives within a
        // second.
        assertFalse(host.runUntil(1_000) { listsSent() > 2 })
        // Room refuses clearAllTables on the main thread, hence the separate thread.
        thread { TvAppDatabase(host.app, GlobalScope).clearAllTables() }.join()
        requestAppList(host.service.get())
        // With the tables empty, the same call asks again and a third list arrives.
        assertTrue(host.runUntil { listsSent() == 3 })
    }

    @Test
    fun appWhoseIconIsNoImageKeepsTheOtherIcons() {
        // As on a device, bytes that are no image decode to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The first row's icon path is the TSV file itself, which is not an image. That makes 15
        // stored apps.
        Files.write(apps, listOf("Broken\tcom.broken\t$apps") + Files.readAllLines(apps))
        host.startPaired()
        // Every app other than com.broken must still get its icon saved.
        assertTrue(host.runUntil { storedApps().size == 15 && storedApps().all { it.packageName == "com.broken" || icon(it.packageName).exists() } })
        assertFalse(icon("com.broken").exists())
    }

    @Test
    fun iconFromTheTvIsSavedUnlessItsNameLeavesTheFolder() {
        host.startPaired()
        assertTrue(host.runUntil { listsSent() == 2 })
        addApp("Late", "com.late")
        // A package name of "../escape" would put its icon one folder up, at
        // RemoteLauncher/escape.jpeg.
        addApp("Escape", "../escape")
        // The escaping icon is sent first, so once com.late's icon exists the earlier one has had
        // its turn.
        tv.sendIcon("../escape")
        tv.sendIcon("com.late")
        assertTrue(host.runUntil { icon("com.late").exists() })
        assertFalse(host.runUntil(1_000) { File(host.app.filesDir, "RemoteLauncher/escape.jpeg").exists() })
    }
}
