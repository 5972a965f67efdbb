/*
 * Shows a query box, a search button and a result list. Each tap on the button starts a new
 * SearchThread with this activity and the text typed at that moment. The handler is bound to the
 * main looper, so anything posted to it runs on the UI thread, where videosFound may be changed.
 * The list's click listener is NoOpItemClickListener.
 */
package com.selsalor.youtube

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.youtube.search.NoOpItemClickListener
import app.youtube.search.SearchItem
import app.youtube.search.SearchThread
import com.google.android.material.button.MaterialButton
import com.selsalor.R

/**
 * Searches YouTube videos for the typed query and lists the results.
 */
class YoutubeSearchActivity : AppCompatActivity() {
    var searchResults = ArrayList<SearchItem>()
    var handler: Handler? = null
    lateinit var videosFound: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_search)
        // The main looper is the UI thread's looper, so runnables posted here may touch views.
        handler = Handler(Looper.getMainLooper())
        videosFound = findViewById(R.id.videos_found)
        videosFound.onItemClickListener = NoOpItemClickListener
        val query = findViewById<EditText>(R.id.search_query)
        findViewById<MaterialButton>(R.id.search_button).setOnClickListener {
            // Every click starts another thread without stopping earlier ones, so several searches
            // can run at once.
            SearchThread(this, query.text.toString()).start()
        }
    }
}
