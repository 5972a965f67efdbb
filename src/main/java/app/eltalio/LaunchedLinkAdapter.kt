/*
 * RecyclerView adapter that shows each launched link as a card with its URL, title, description
 * and a Picasso-loaded icon. On bind it attaches a UrlLaunchClickListener to the row view with
 * code 0 and another to the card with code 1, each getting the adapter, the URL and the context.
 * The links list is a public var read on every count and bind; the adapter sends no change
 * notifications itself when it is replaced.
 */
package app.eltalio

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsalor.R
import com.google.android.material.card.MaterialCardView
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

class LaunchedLinkAdapter(
    var links: List<LaunchedLink>,
    @JvmField var analytics: FirebaseAnalytics
) : RecyclerView.Adapter<LaunchedLinkAdapter.LinkViewHolder>(), View.OnClickListener {
    /**
     * Looks up the child views of launch_url_history_item once per inflated row, so binding only
     * sets values.
     */
    inner class LinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var linkText: TextView
        lateinit var icon: ImageView
        lateinit var titleText: TextView
        lateinit var card: MaterialCardView
        lateinit var descriptionText: TextView

        init {
            linkText = itemView.findViewById<TextView>(R.id.linktext)
            icon = itemView.findViewById<ImageView>(R.id.link_icon)
            titleText = itemView.findViewById<TextView>(R.id.link_title)
            card = itemView.findViewById<MaterialCardView>(R.id.url_item)
            descriptionText = itemView.findViewById<TextView>(R.id.link_description)
        }
    }

    override fun getItemCount(): Int {
        return links.size
    }

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
        val launchedLink = links[position]
        val url = launchedLink.url
        // Holders are never reused, so a row with a blank imageUrl cannot keep an icon loaded for
        // another link, since the icon is only set when a URL is present.
        holder.setIsRecyclable(false)
        val context = holder.itemView.context
        holder.itemView.setOnClickListener(UrlLaunchClickListener(0, this, url, context))
        holder.linkText.text = url
        // A null description, title or imageUrl becomes an empty string, so its text view shows
        // nothing.
        var description = launchedLink.description
        if (description == null) {
            description = ""
        }
        var title = launchedLink.title
        if (title == null) {
            title = ""
        }
        var imageUrl = launchedLink.imageUrl
        if (imageUrl == null) {
            imageUrl = ""
        }
        // Blank covers whitespace too: an imageUrl of " " skips loading, leaving the layout's
        // default icon.
        if (!imageUrl.isBlank()) {
            Picasso.get().load(imageUrl).into(holder.icon, null)
        }
        holder.titleText.text = title
        holder.descriptionText.text = description
        holder.card.setOnClickListener(UrlLaunchClickListener(1, this, url, context))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.launch_url_history_item, parent, false)
        return LinkViewHolder(itemView)
    }

    override fun onClick(v: View?) {}
}
