/*
 * Wraps the permission fragment layout, whose root LinearLayout is the only view it exposes. bind
 * does no child lookups, so any root that is a LinearLayout is accepted.
 */
package com.cyvera.skyviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.cyvera.skyviewer.R;

import java.util.Objects;

public final class FragmentPermissionBinding implements ViewBinding {
    public final LinearLayout main;
    private final LinearLayout rootView;

    private FragmentPermissionBinding(LinearLayout rootView, LinearLayout main) {
        this.rootView = rootView;
        this.main = main;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static FragmentPermissionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentPermissionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_permission, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentPermissionBinding bind(View rootView) {
        // A null root fails here with the message rootView rather than later at the cast; a root
        // that is not a LinearLayout throws ClassCastException on the next line.
        Objects.requireNonNull(rootView, "rootView");
        LinearLayout linearLayout = (LinearLayout) rootView;
        // The same LinearLayout fills both rootView and main.
        return new FragmentPermissionBinding(linearLayout, linearLayout);
    }
}
