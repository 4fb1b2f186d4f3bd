/*
 * Image view that frees its bitmap when it is taken off the window. On detach it unhooks the
 * drawable, recycles a bitmap that is not already recycled, and clears both image and background
 * before the base detach runs.
 */
package com.cyvatix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class SingleShotImageView extends ImageView {
    private static final String LOG_TAG = "SingleShotImageView";

    public SingleShotImageView(Context context) {
        super(context);
    }
    public SingleShotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SingleShotImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        Log.d(LOG_TAG, "Detach ImageView from Window!");
        // After this the view holds no image, so reattaching it shows nothing until a new drawable
        // is set; any other drawable sharing this bitmap can no longer draw it.
        Drawable d = this.getDrawable();
        if (d != null) {
            // Clearing the callback stops the drawable from holding a reference back to this view.
            d.setCallback(null);
            Log.d(LOG_TAG, "==>get drawable");
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                Bitmap b = bd.getBitmap();
                Log.d(LOG_TAG, "===>get bitmap");
                if (b != null && !b.isRecycled()) {
                    Log.d(LOG_TAG, "==>recycle bitmap, size" + b.getRowBytes());
                    b.recycle();
                }
            }
        }
        this.setImageDrawable(null);
        this.setBackgroundDrawable(null);
        super.onDetachedFromWindow();
    }

}
