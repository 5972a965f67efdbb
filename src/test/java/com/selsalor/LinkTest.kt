/*
 * Tests sharing text to UrlLaunchActivity and the link history, against a local HttpServer. The
 * server's page carries Open Graph tags for title, description and a relative image path, and it
 * serves that image too. Links sent to the TV are counted from "opening <url>" lines in its log.
 * Stored links are read once from the repository's Flow.
 */
package com.selsalor

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsalor.host.Host
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Paths

/** Send a shared link to the TV, and the link history. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val tv = Host.tvStandIn()
    private val host = Host(tv)
    /**
     * Port 0 picks a free loopback port. The server starts with each test instance and is stopped
     * in close.
     */
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/page.html") {
            // A length of 0 makes HttpServer send the body chunked, so any size may be written.
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { body ->
                body.write(("<html><head><title>Page</title><meta property=\"og:title\" content=\"A page\">" +
                    "<meta property=\"og:description\" content=\"About the page\">" +
                    "<meta property=\"og:image\" content=\"/image.png\"></head></html>").toByteArray())
            }
        }
        createContext("/image.png") {
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { body -> body.write(Files.readAllBytes(Paths.get("stubs/servers/icons/org.xbmc.kodi.png"))) }
        }
        start()
    }
    private val page = "http://127.0.0.1:${site.address.port}/page.html"

    @After
    fun close() {
        host.close()
        site.stop(0)
    }

    /**
     * NEW_TASK is needed because the share is started from the application context.
     */
    private fun share(text: String) = host.app.startActivity(Intent(Intent.ACTION_SEND).setClass(host.app, UrlLaunchActivity::class.java)
        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    private fun opened(url: String) = tv.shown.count { it == "opening $url" }

    private fun storedLinks() = runBlocking { host.app.launchedLinkRepository.links.first() }

    private fun text(id: Int) = host.current.findViewById<TextView>(id).text.toString()

    @Test
    fun sharedTextSendsItsFirstLinkAndStoresItWithItsPreview() {
        host.startPaired()
        // Only the first link in the text is sent and stored.
        share("Look at $page and http://127.0.0.1:1/other.html")
        assertTrue(host.runUntil { host.current is UrlLaunchActivity && opened(page) == 1 })
        assertEquals(page, text(R.id.launched_url))
        // The title arrives only after the preview is fetched, so the test waits for it.
        assertTrue(host.runUntil { storedLinks().singleOrNull()?.title == "A page" })
        assertEquals("About the page", storedLinks().single().description)
        assertEquals("http://127.0.0.1:${site.address.port}/image.png", storedLinks().single().imageUrl)
    }

    @Test
    fun unloadablePageIsStoredBareAndLaunchAgainAndANewShareSend() {
        host.startPaired()
        // Nothing answers on port 1, so the link is still sent but is stored without a preview.
        val dead = "http://127.0.0.1:1/gone.html"
        share(dead)
        assertTrue(host.runUntil { opened(dead) == 1 && storedLinks().isNotEmpty() })
        assertNull(storedLinks().single().title)
        val screen = host.current
        screen.findViewById<View>(R.id.launch_again).performClick()
        assertTrue(host.runUntil { opened(dead) == 2 })
        share(page)
        assertTrue(host.runUntil { opened(page) == 1 })
        // The new share reuses the open screen instead of starting another one.
        assertSame(screen, host.current)
    }

    @Test
    fun textWithoutALinkSendsNothing() {
        host.startPaired()
        share("no link here")
        assertTrue(host.runUntil { host.current is UrlLaunchActivity && text(R.id.launching_url_label) == "Invalid URL!" })
        // For half a second nothing may be opened on the TV.
        assertFalse(host.runUntil(500) { tv.shown.any { it.startsWith("opening") } })
    }

    @Test
    fun notConnectedHandsTheLinkToMain() {
        share("see $page")
        // Unpaired, the screen hands the URL to MainActivity and closes.
        assertTrue(host.runUntil { host.current !is UrlLaunchActivity })
        assertEquals(page, host.started.last { it.component?.className == MainActivity::class.java.name }.getStringExtra("url"))
        // Nothing may be stored within two seconds when the link was not sent.
        assertFalse(host.runUntil(2_000) { storedLinks().isNotEmpty() })
    }

    @Test
    fun historyListsTheSentLinkAndTappingItOrItsCardSendsItAgain() {
        host.startPaired()
        val history = { host.current.findViewById<RecyclerView>(R.id.launched_url_history) }
        assertTrue(host.runUntil { history().adapter!!.itemCount == 2 })
        share(page)
        assertTrue(host.runUntil { storedLinks().singleOrNull()?.title == "A page" })
        // Finishing the URL screen returns to RemoteLauncherActivity, whose history must now show
        // one link.
        host.current.finish()
        assertTrue(host.runUntil { host.current is RemoteLauncherActivity && history().adapter!!.itemCount == 1 })
        val row = { history().findViewHolderForAdapterPosition(0)!!.itemView }
        assertTrue(host.runUntil { row().findViewById<TextView>(R.id.link_title).text == "A page" })
        assertEquals("About the page", row().findViewById<TextView>(R.id.link_description).text)
        // The icon appears once the preview image has loaded.
        assertTrue(host.runUntil { row().findViewById<ImageView>(R.id.link_icon).drawable != null })
        row().performClick()
        assertTrue(host.runUntil { opened(page) == 2 })
        host.current.finish()
        assertTrue(host.runUntil { host.current is RemoteLauncherActivity && history().findViewHolderForAdapterPosition(0) != null })
        // Tapping the inner url_item view also sends the link again.
        row().findViewById<View>(R.id.url_item).performClick()
        assertTrue(host.runUntil { opened(page) == 3 })
    }
}
