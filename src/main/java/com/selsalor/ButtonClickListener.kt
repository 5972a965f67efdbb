/*
 * Handles clicks on the AppLaunchActivity buttons by the action code passed in: 0 opens the app
 * with package com.google.android.tv.remote, or its Play Store page when it is not installed, and
 * 1 repeats launchApp; every branch logs an analytics event.
 */
package com.selsalor

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

class ButtonClickListener(val action: Int, val activity: AppLaunchActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Codes other than 0 and 1 do nothing.
        when (action) {
            0 -> {
                AppLaunchActivity.getFirebaseAnalytics(activity).logEvent("open_remote_from_app_launcher", Bundle())
                Log.i(activity.TAG, "Opening remote")

                // Null when that package is not installed or has no launcher activity.
                var launchIntent = activity.packageManager.getLaunchIntentForPackage("com.google.android.tv.remote")
                if (launchIntent != null) {
                    AppLaunchActivity.getFirebaseAnalytics(activity).logEvent("open_remote_from_app_launcher_success", Bundle())
                    activity.startActivity(
                        launchIntent
                    )//null pointer check in case package name was not found
                } else {
                    AppLaunchActivity.getFirebaseAnalytics(activity).logEvent("open_remote_from_app_launcher_redirect", Bundle())

                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tv.remote")));
                    } catch (anfe: ActivityNotFoundException) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tv.remote"))); }
                }
            }
            1 -> {
                // 1 for launch again, just call launchApp()
                activity.launchApp()
                // Logged after launchApp returns, even if it redirected to MainActivity and
                // finished.
                AppLaunchActivity.getFirebaseAnalytics(activity).logEvent("launch_app_again", Bundle())
            }
        }
    }

}
