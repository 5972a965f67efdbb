/*
 * Runs one search query off the main thread. It builds a client for the activity, sets the query
 * on the client's search request and executes it. It then maps each returned item's snippet into a
 * SearchItem and stores the list on the activity. Finally it posts a task to the activity's
 * handler that builds a fresh adapter and attaches it to the results view, so the widget change
 * happens on the handler's thread.
 */
package app.youtube.search

import android.util.Log
import com.selsalor.R
import com.selsalor.youtube.YoutubeSearchActivity
import java.io.IOException

internal class SearchThread(private val activity: YoutubeSearchActivity, private val query: String) : Thread() {
    override fun run() {
        val client = YouTubeClient(activity)

        // If the client has no search request, the !! throws and ends the thread before any result
        // is stored.
        val search = client.searchList!!
        search.q = query

        val searchResults: ArrayList<SearchItem>? = try {
            val sr = search.execute()
            val items = sr.getItems()
            val result = ArrayList<SearchItem>()
            for (item in items) {
                val searchItem = SearchItem()
                searchItem.title = item.getSnippet().getTitle()
                searchItem.description = item.getSnippet().getDescription()
                searchItem.thumbnailUrl = item.getSnippet().getThumbnails().getDefault().getUrl()
                result.add(searchItem)
            }
            result
        } catch (e: IOException) {
            Log.d("YC", "Could not search: $e")
            null
        }

        // An I/O failure leaves an empty list here, so the view is still reset to show no rows.
        activity.searchResults = searchResults ?: ArrayList<SearchItem>()
        val handler = activity.handler
        // Without a handler the results are stored but never shown.
        if (handler != null) {
            handler.post(object : Runnable {
                override fun run() {
                    // searchResults is read when the posted task runs, so it may already hold a
                    // later search's list.
                    val adapter = SearchResultAdapter(
                        activity,
                        activity.applicationContext,
                        R.layout.item_youtube,
                        activity.searchResults
                    )
                    activity.videosFound.adapter = adapter
                }
            })
        }
    }

}
