package com.selsalor

import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.selsalor.host.Host
import com.selsalor.youtube.YoutubeSearchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.YoutubeSearchStandIn
import java.nio.file.Paths

/** YouTube video search. */
@RunWith(RobolectricTestRunner::class)
class YoutubeSearchTest {
    private val host = Host()

    @After
    fun close() = host.close()

    /** Types the query and starts the search, with the client pointed at rootUrl; the list shown. */
    private fun search(rootUrl: String, query: String): ListView {
        // The root URL is written before the activity starts, so that the search uses it.
        host.preferences().edit().putString("YOUTUBE_ROOT_URL", rootUrl).commit()
        // `NEW_TASK` is needed because the activity is started from the application context, not
        // from an activity.
        host.app.startActivity(Intent(host.app, YoutubeSearchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        host.step()
        host.current.findViewById<EditText>(R.id.search_query).setText(query)
        host.current.findViewById<TextView>(R.id.search_button).performClick()
        val list = host.current.findViewById<ListView>(R.id.videos_found)
        // A set adapter marks the end of the search; a failed search must still set one, or the
        // wait times out.
        assertTrue(host.runUntil { list.adapter != null })
        return list
    }

    @Test
    fun searchListsTheMatchingVideos() = YoutubeSearchStandIn(0, Paths.get("stubs/servers/youtube-catalogue.tsv")).use { youtube ->
        val list = search(youtube.rootUrl(), "Cooking pasta")
        // Only two rows of the catalogue file match the query; row 1 is the second match.
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(1, null, list)
        assertEquals("Three pasta sauces", row.findViewById<TextView>(R.id.video_title).text)
        assertEquals("Cooking tomato, pesto and carbonara sauces for any pasta.", row.findViewById<TextView>(R.id.video_description).text)
    }

    @Test
    fun failedSearchShowsAnEmptyList() {
        // The test relies on a request to port 1 of this machine failing; the failure must give an
        // adapter with no rows.
        assertEquals(0, search("http://127.0.0.1:1/", "pasta").adapter.count)
    }
}
