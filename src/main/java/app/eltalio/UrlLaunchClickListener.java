package app.eltalio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selsalor.UrlLaunchActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.Intrinsics;

public final class UrlLaunchClickListener implements View.OnClickListener {
    // 0 logs "launch_url", 1 logs "launch_url_from_list"; both then open the URL.
    public final int mode;
    /**
     * Cast on each click: adapter must be a LaunchedLinkAdapter, url a String, context a Context,
     * or ClassCastException.
     */
    public final Object adapter;
    public final Object url;
    public final Object context;

    private void launchUrl(View view) {
        FirebaseAnalytics analytics = ((LaunchedLinkAdapter) this.adapter).analytics;
        Bundle bundle = new Bundle();
        String str = (String)this.url;
        Intrinsics.checkNotNullParameter("url", "key");
        Intrinsics.checkNotNullParameter(str, "value");
        bundle.putString("url", str);
        // Logged before startActivity, so the event is recorded even if launching fails.
        analytics.logEvent("launch_url", bundle);
        Intent intent = new Intent((Context)this.context, UrlLaunchActivity.class);
        // UrlLaunchActivity receives the address under extra key "url".
        intent.putExtra("url", (String)this.url);
        ((Context)this.context).startActivity(intent);
    }

    private void launchUrlFromList(View view) {
        FirebaseAnalytics analytics = ((LaunchedLinkAdapter) this.adapter).analytics;
        Bundle bundle = new Bundle();
        String str = (String)this.url;
        Intrinsics.checkNotNullParameter("url", "key");
        Intrinsics.checkNotNullParameter(str, "value");
        bundle.putString("url", str);
        analytics.logEvent("launch_url_from_list", bundle);
        Intent intent = new Intent((Context)this.context, UrlLaunchActivity.class);
        intent.putExtra("url", (String)this.url);
        ((Context)this.context).startActivity(intent);
    }

    /**
     * No checks here; wrong types or modes only surface when clicked.
     */
    public UrlLaunchClickListener(int mode, Object object, Object object2, Object object3) {
        this.mode = mode;
        this.adapter = object;
        this.url = object2;
        this.context = object3;
    }

    @Override
    public final void onClick(View view) {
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
                // Throwing null raises NullPointerException, so any mode besides 0 or 1 fails on
                // click.
                throw null;
        }
    }
}
