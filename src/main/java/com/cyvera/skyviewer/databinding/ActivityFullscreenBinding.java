/*
 * Inflates or wraps the fullscreen activity layout and exposes its root frame, its control bar and
 * its web view as typed fields. Both inflate overloads funnel into bind, which looks each required
 * child up by id and throws if one is absent, so a binding that is built holds non-null views.
 */
package com.cyvera.skyviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvera.skyviewer.R;

public final class ActivityFullscreenBinding implements ViewBinding {
    public final FrameLayout container;
    public final LinearLayout fullscreenContentControls;
    public final WebView mainWebView;
    private final FrameLayout rootView;

    private ActivityFullscreenBinding(FrameLayout rootView, FrameLayout container, LinearLayout fullscreenContentControls, WebView mainWebView) {
        this.rootView = rootView;
        this.container = container;
        this.fullscreenContentControls = fullscreenContentControls;
        this.mainWebView = mainWebView;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityFullscreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityFullscreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so the root is added afterwards by hand; parent must
        // be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_fullscreen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityFullscreenBinding bind(View rootView) {
        // The root itself serves as the container field, so rootView and container are the same
        // FrameLayout.
        FrameLayout frameLayout = (FrameLayout) rootView;
        // Tracks which required view is missing for the error message
        int missingId = R.id.fullscreen_content_controls;
        LinearLayout fullscreenContentControls = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.fullscreen_content_controls);
        if (fullscreenContentControls != null) {
            missingId = R.id.main_web_view;
            // missingId is advanced before this lookup, so if both views are absent the error
            // names the control bar, the first one checked.
            WebView mainWebView = (WebView) ViewBindings.findChildViewById(rootView, R.id.main_web_view);
            if (mainWebView != null) {
                return new ActivityFullscreenBinding(frameLayout, frameLayout, fullscreenContentControls, mainWebView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
