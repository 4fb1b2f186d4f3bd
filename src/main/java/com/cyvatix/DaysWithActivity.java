/*
 * Day list that requests the custom title and simply finishes on Back.
 */
package com.cyvatix;

public class DaysWithActivity extends DaysActivity {

    @Override
    public boolean isNeedShowCustomTitle() {
        return true;
    }
    @Override
    public void onBackPressed() {
        finish();
    }
}
