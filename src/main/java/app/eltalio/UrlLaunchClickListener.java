/*
 * Handles a click by logging an analytics event that carries the URL, then starting
 * UrlLaunchActivity with the same URL as an intent extra. The mode fixed at construction picks the
 * event name. The analytics instance comes from the adapter on each click, so that field must be
 * non-null before any click reaches logEvent.
 */
package app.eltalio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selsalor.UrlLaunchActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class UrlLaunchClickListener implements View.OnClickListener {
    // 0 logs "launch_url", 1 logs "launch_url_from_list"; both then open the URL.
    public final int mode;
    public final LaunchedLinkAdapter adapter;
    public final String url;
    public final Context context;

    private void launchUrl(View view) {
        // The logger is read at click time rather than stored here, so it follows whatever the
        // adapter currently holds.
        FirebaseAnalytics analytics = this.adapter.analytics;
        Bundle bundle = new Bundle();
        bundle.putString("url", this.url);
        analytics.logEvent("launch_url", bundle);
        Intent intent = new Intent(this.context, UrlLaunchActivity.class);
        // The extra uses the same "url" key as the event parameter.
        intent.putExtra("url", this.url);
        this.context.startActivity(intent);
    }

    /**
     * Differs from launchUrl only in the logged event name.
     */
    private void launchUrlFromList(View view) {
        FirebaseAnalytics analytics = this.adapter.analytics;
        Bundle bundle = new Bundle();
        bundle.putString("url", this.url);
        analytics.logEvent("launch_url_from_list", bundle);
        Intent intent = new Intent(this.context, UrlLaunchActivity.class);
        intent.putExtra("url", this.url);
        this.context.startActivity(intent);
    }

    /**
     * No checks here; a wrong mode only surfaces when clicked.
     */
    public UrlLaunchClickListener(int mode, LaunchedLinkAdapter adapter, String url, Context context) {
        this.mode = mode;
        this.adapter = adapter;
        this.url = url;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        // For example, a listener built with mode 1 logs "launch_url_from_list" before opening the
        // URL.
        switch (this.mode) {
            case 0: {
                this.launchUrl(view);
                return;
            }
            case 1: {
                this.launchUrlFromList(view);
                return;
            }
            default:
                throw null;
        }
    }
}
