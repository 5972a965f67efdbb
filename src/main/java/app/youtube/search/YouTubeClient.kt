/*
 * Prepares a YouTube Data API search for videos that requests the id and snippet parts and carries
 * the app's API key. The server root comes from the "app" preferences under YOUTUBE_ROOT_URL, and
 * the library's default root is used when that key is absent. Everything is built once, in the
 * constructor. searchList stays null when building the request fails, so callers must check it
 * before use.
 */
package app.youtube.search

import android.content.Context
import android.util.Log
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.youtube.YouTube
import com.selsalor.R
import java.io.IOException

/**
 * Builds a YouTube Data API video search. The "YOUTUBE_ROOT_URL" setting points the client at
 * another server; YouTube's own is the default.
 */
class YouTubeClient(context: Context) {
    val searchList: YouTube.Search.List?

    init {
        val rootUrl = context.getSharedPreferences("app", Context.MODE_PRIVATE)
            .getString("YOUTUBE_ROOT_URL", YouTube.DEFAULT_ROOT_URL)
        val youtube = YouTube.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
            .setApplicationName(context.getString(R.string.app_name))
            .setRootUrl(rootUrl)
            .build()
        // list() declares IOException. That failure is logged and leaves searchList null instead
        // of failing the constructor.
        searchList = try {
            youtube.search().list(listOf("id", "snippet"))
                .setType(listOf("video"))
                .setKey(context.getString(R.string.google_api_key))
        } catch (e: IOException) {
            Log.d("YC", "Could not build the search: $e")
            null
        }
    }
}
