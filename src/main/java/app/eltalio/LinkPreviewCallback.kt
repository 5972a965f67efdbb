package app.eltalio

import com.selsalor.UrlLaunchActivity
import io.github.ponnamkarthik.richlinkpreview.ViewListener
import java.util.Date

class LinkPreviewCallback(
    private val activity: UrlLaunchActivity,
    private val url: String
) : ViewListener {
    /**
     * Stores the url with the current time and three fields of metaData. status is not read.
     */
    override fun onSuccess(status: Boolean){
        val linkPreview = activity.linkPreview
        val metaData = linkPreview.metaData
        activity.viewModel.insertLink(LaunchedLink(url, java.sql.Date(Date().time), metaData.description, metaData.title, metaData.imageurl))
    }

    /**
     * Failures are ignored, and no link is stored.
     */
    override fun onError(e: Exception) {

    }
}
