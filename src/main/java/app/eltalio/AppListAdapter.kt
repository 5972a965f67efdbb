/*
 * Shows the app list in a RecyclerView with an extra toggle row that switches between a capped
 * view and the full list. getItemCount and onBindViewHolder both read expanded, so they must agree
 * on where the toggle row sits. AppViewHolder.bind takes each icon from a saved JPEG or a built-in
 * drawable. Its click handler either flips expanded and redraws, or logs an analytics event and
 * opens AppLaunchActivity.
 */
package app.eltalio

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selsalor.AppLaunchActivity
import com.selsalor.R
import com.google.android.material.card.MaterialCardView
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.io.FileInputStream
import kotlin.math.min

/**
 * Collapsed, it shows at most 12 rows; with more than 12 apps the last row becomes "Show more".
 * Expanded, it shows every app plus a trailing "Show less".
 */
class AppListAdapter(
    diffCallback: DiffUtil.ItemCallback<AppInfo>,
    private val analytics: FirebaseAnalytics
) : ListAdapter<AppInfo, AppListAdapter.AppViewHolder>(diffCallback) {

    /**
     * Set only by the toggle rows' click handler; false caps the rows, and true appends Show less
     * after the last app.
     */
    var expanded: Boolean = false
    /**
     * When the list is longer than this, the twelfth row is taken by Show more, so only 11 apps
     * appear.
     */
    private val maxVisibleCount: Int = 12
    /**
     * Rows match by package name. Contents count as unchanged only for the very same instance, so
     * a newly built AppInfo is rebound even when its fields are equal.
     */
    class ItemDiffCallback : DiffUtil.ItemCallback<AppInfo>() {
        override fun areItemsTheSame(oldItem: AppInfo, newItem: AppInfo): Boolean {
            return oldItem.packageName == newItem.packageName
        }
        override fun areContentsTheSame(oldItem: AppInfo, newItem: AppInfo): Boolean {
            return oldItem === newItem
        }
    }

    /**
     * Inner so that its click handler can write expanded and call notifyDataSetChanged on the
     * enclosing adapter.
     */
    inner class AppViewHolder(itemView: View, private val analytics: FirebaseAnalytics) : RecyclerView.ViewHolder(itemView) {
        private val appName: TextView = itemView.findViewById(R.id.app_item)
        private val cardView: MaterialCardView = itemView.findViewById(R.id.app_icon_card)
        private val appIcon: ImageView = itemView.findViewById(R.id.app_icon)

        /**
         * show_more and show_less are reserved package names passed by onBindViewHolder; they pick
         * the toggle icons and click actions in place of an app's.
         */
        fun bind(label: String?, packageName: String?) {
            appName.text = label
            val context = itemView.context
            // Icons live at filesDir/RemoteLauncher/Images/<packageName>.jpeg, and a saved file is
            // tried before any built-in drawable.
            val appImagePath = File(context.filesDir, "RemoteLauncher" + File.separator + "Images")
            val imageFile = File(appImagePath, "$packageName.jpeg")
            if (imageFile.exists()) {
                val imgBitmap = FileInputStream(imageFile).use { BitmapFactory.decodeStream(it) }
                appIcon.setImageBitmap(imgBitmap)
            } else {
                if (packageName == "show_more") {
                    val icId = context.resources.getIdentifier(
                        "@drawable/ic_baseline_expand_more_24",
                        null,
                        context.packageName
                    )
                    val ic = context.resources.getDrawable(icId, context.theme);
                    appIcon.setImageDrawable(ic)
                    itemView.tag = packageName
                } else if (packageName == "show_less"){
                    val icId = context.resources.getIdentifier(
                        "@drawable/ic_baseline_expand_less_24",
                        null,
                        context.packageName
                    )
                    val ic = context.resources.getDrawable(icId, context.theme);
                    appIcon.setImageDrawable(ic)
                    itemView.tag=packageName
                } else{
                    // Any app without a saved image gets the generic TV drawable.
                    val icId = context.resources.getIdentifier(
                        "@drawable/ic_baseline_tv_24",
                        null,
                        context.packageName
                    )
                    val ic = context.resources.getDrawable(icId, context.theme);
                    appIcon.setImageDrawable(ic)
                }

            }
            // The listener captures this bind's label and package, so a recycled holder gets a
            // fresh listener on every bind.
            itemView.setOnClickListener {

                // Toggling redraws all rows because both the row count and the meaning of the last
                // position depend on expanded.
                if (packageName == "show_more"){
                    notifyDataSetChanged()
                    analytics.logEvent("app_list_show_more", Bundle())
                    expanded = true
                } else if (packageName == "show_less"){
                    analytics.logEvent("app_list_show_less", Bundle())
                    notifyDataSetChanged()
                    expanded = false
                } else{
                    val bundle = Bundle()
                    packageName?.let { bundle.putString("package_name", it) }
                    label?.let { bundle.putString("app_label", it) }
                    analytics.logEvent("launch_app", bundle)

                    val intent =
                        Intent(context, AppLaunchActivity::class.java)
                    intent.putExtra("package_name", packageName)
                    intent.putExtra("label", label)
                    context.startActivity(intent)
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_installed_app, parent, false)
        return AppViewHolder(view, analytics)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        // With 20 apps, positions 0–10 are apps and 11 is "Show more". With 12 apps or fewer,
        // every app is shown and there is no "Show more".
        if (!expanded && currentList.size > maxVisibleCount && position == maxVisibleCount - 1 ){
            holder.bind("Show more", "show_more")
        }else if (expanded && position == currentList.size){
            holder.bind("Show less", "show_less")
        } else{
            // Reached only for app positions: collapsed, positions stay below the list size, and
            // expanded, the one at currentList.size was handled above.
            val app = currentList[position]
            if (app != null) {
                holder.bind(app.name, app.packageName)
            }
        }
    }

    /**
     * For example, 20 apps give 12 rows collapsed and 21 expanded; 5 apps give 5 collapsed and 6
     * expanded, the sixth being Show less.
     */
    override fun getItemCount(): Int {
        return if (expanded) {
            currentList.size + 1
        } else {
            min(currentList.size, maxVisibleCount)
        }
    }
}
