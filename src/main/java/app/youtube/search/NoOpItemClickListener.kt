/*
 * A shared singleton item click handler for adapter views that ignores every click it receives.
 */
package app.youtube.search

import android.view.View
import android.widget.AdapterView

object NoOpItemClickListener : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {}
}
