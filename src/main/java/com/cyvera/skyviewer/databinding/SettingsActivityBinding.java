/*
 * Binds the settings screen layout. inflate builds it, and bind checks for the settings
 * FrameLayout child by id, returning a binding over the LinearLayout root or throwing
 * NullPointerException with the missing id's resource name.
 */
package com.cyvera.skyviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvera.skyviewer.R;

public final class SettingsActivityBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final FrameLayout settings;

    private SettingsActivityBinding(LinearLayout rootView, FrameLayout settings) {
        this.rootView = rootView;
        this.settings = settings;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static SettingsActivityBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SettingsActivityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Not attached during inflation; when attachToParent is true the root is added to parent
        // afterwards, so parent must then be non-null.
        View root = inflater.inflate(R.layout.settings_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsActivityBinding bind(View rootView) {
        // The lookup runs before the root cast, so a root that lacks this child reports the
        // missing id even if it is not a LinearLayout.
        FrameLayout settings = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.settings);
        if (settings != null) {
            return new SettingsActivityBinding((LinearLayout) rootView, settings);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.settings)));
    }
}
