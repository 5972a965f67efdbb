package app.eltalio

import com.selsalor.UrlLaunchActivity
import java.util.Date

class LinkPreviewCallback(
    private val activity: UrlLaunchActivity,
    private val url: String
) : i.a.a.a.g_2 {
    /**
     * Stores the url with the current time and three fields of metaData. z is not read.
     */
    override fun b(z: Boolean){
        val linkPreview = activity.linkPreview
        val metaData = linkPreview.metaData
        activity.viewModel.value.insertLink(LaunchedLink(url, java.sql.Date(Date().time), metaData.d, metaData.c, metaData.b))
    }

    /**
     * Failures are ignored, and no link is stored.
     */
    override fun a(e: Exception) {

    }
}
