/*
 * Binds search items to list rows. Each row is inflated from the item layout through the
 * activity's inflater, unless the list hands back a recycled view. Its thumbnail is then loaded
 * asynchronously by Picasso, and its title and description text views are filled from the item at
 * that position.
 */
package app.youtube.search

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.selsalor.R
import com.selsalor.youtube.YoutubeSearchActivity
import com.squareup.picasso.Picasso

/**
 * Rows are read from the list passed in, so a newer search that replaces activity.searchResults
 * does not change the rows of this adapter.
 */
internal class SearchResultAdapter(
    private val activity: YoutubeSearchActivity,
    context: Context,
    resource: Int,
    items: List<SearchItem>
) : ArrayAdapter<SearchItem>(
    context,
    resource,
    items
) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reusing convertView assumes every recycled row came from this same layout, so the three
        // id lookups below still find their views.
        val rowView = convertView
            ?: activity.layoutInflater.inflate(R.layout.item_youtube, parent, false)
        val thumbnail = rowView.findViewById<ImageView>(R.id.video_thumbnail)
        val title = rowView.findViewById<TextView>(R.id.video_title)
        val description = rowView.findViewById<TextView>(R.id.video_description)
        val item = getItem(position)!!
        // Picasso tracks the target ImageView, so on a recycled row this request replaces any
        // earlier load still pending for it.
        Picasso.get().load(item.thumbnailUrl).into(thumbnail, null)
        title.text = item.title
        description.text = item.description
        return rowView
    }
}
