/*
 * Gives typed access to the splash screen layout. inflate builds the view tree and hands it to
 * bind, which casts the root to ConstraintLayout and requires the splash image child, throwing if
 * it is not found.
 */
package com.cyvera.skyviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvera.skyviewer.R;

public final class ActivitySpashScreenBinding implements ViewBinding {
    public final ImageView SplashScreenImage;
    private final ConstraintLayout rootView;

    private ActivitySpashScreenBinding(ConstraintLayout rootView, ImageView splashScreenImage) {
        this.rootView = rootView;
        this.SplashScreenImage = splashScreenImage;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivitySpashScreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySpashScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added by hand afterwards, so parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_spash_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySpashScreenBinding bind(View rootView) {
        ImageView splashScreenImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.SplashScreenImage);
        // A null lookup means the layout lacks the image id; the exception below reports that id's
        // resource name instead of returning a half-filled binding.
        if (splashScreenImage != null) {
            return new ActivitySpashScreenBinding((ConstraintLayout) rootView, splashScreenImage);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.SplashScreenImage)));
    }
}
