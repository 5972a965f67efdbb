// Stand-in for the link preview view of io.github.ponnamkarthik:richlinkpreview, which no registry
// here serves: it fetches the page, reads its title, description and image with jsoup, shows them
// and reports to a ViewListener. Only the members that the app calls.
package io.github.ponnamkarthik.richlinkpreview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

interface ViewListener {
    fun onSuccess(status: Boolean)
    fun onError(e: Exception)
}

class MetaData {
    var url: String? = null
    var title: String? = null
    var description: String? = null
    var imageurl: String? = null
}

class RichLinkView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var metaData = MetaData()
        private set
    private val image = ImageView(context)
    private val title = TextView(context)
    private val description = TextView(context)

    init {
        orientation = VERTICAL
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(title)
        addView(description)
    }

    fun setLink(url: String, listener: ViewListener) {
        Thread {
            try {
                val page = Jsoup.connect(url).get()
                val found = MetaData()
                found.url = url
                found.title = meta(page, "og:title") ?: page.title().ifBlank { null }
                found.description = meta(page, "og:description") ?: meta(page, "description")
                found.imageurl = page.selectFirst("meta[property=og:image]")?.absUrl("content")?.ifBlank { null }
                post { show(found); listener.onSuccess(true) }
            } catch (e: Exception) {
                post { listener.onError(e) }
            }
        }.start()
    }

    private fun meta(page: Document, name: String): String? =
        page.selectFirst("meta[property=$name], meta[name=$name]")?.attr("content")?.ifBlank { null }

    private fun show(found: MetaData) {
        metaData = found
        title.text = found.title
        description.text = found.description
        found.imageurl?.let { Picasso.get().load(it).into(image) }
    }
}
