/*
 * Gives every screen the same start: onCreate calls setContentLayout only after the platform's
 * setup has run, so a subclass can use the created activity there. Title, type, toolbar colors,
 * ads and the list of screen classes are left to each subclass; reloadAds does nothing unless
 * overridden.
 */
package com.belviza.bagus.lengkap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content through setContentLayout and declares the hooks
 * each screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** A value worked out once and kept, e.g. in a static field shared by a screen's instances. */
    static class CachedFlag {
        /**
         * initialized tells a computed false in value apart from one not yet computed.
         */
        boolean initialized;
        boolean value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
    }

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract void applyToolbarColors(int color, int controlsColor);

    protected abstract boolean shouldShowAds();

    protected abstract void setContentLayout();

    public abstract String[] getActivityClasses();

    public void reloadAds() {
    }

    /** The options menu is shown once the screen has inflated its items into it. */
    boolean populateOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
