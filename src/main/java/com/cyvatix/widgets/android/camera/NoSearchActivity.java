package com.cyvatix.widgets.android.camera;

import android.app.Activity;

/**
 * Activity that ignores search requests.
 */
public class NoSearchActivity extends Activity {

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search UI from starting.
        return false;
    }
}
