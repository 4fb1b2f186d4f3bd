/*
 * Converts between pixels and dips with a density cached in a static field. The density stays 1
 * until initDensity or setDensity changes it, and every conversion reads this shared value.
 */
package com.cyvatix.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class SystemUtils {
	
	private static float _density = 1;
	
	public static final int FLING_DISTANCE = 50;

    public static int getDipFromPx(int px) {
        // Float division then truncation: with density 2, 3 px gives 1.
        return (int)(px/getDensity());
    }

    public static int getPxFromDip(int dip) {
        return (int)(dip*getDensity());
    }

    public static int getDipFromPx(float px) {
        return (int)(px/getDensity());
    }

    public static int getShift(int px, int lines) {
        int shift = 0;
        // f is the pixel-to-dip difference. With density 2 and px 10, f = 20 - 5 = 15, and 3 lines
        // give getDipFromPx(45) = 22; at density 1, f is 0 and the shift stays 0.
        float f = px*getDensity() - getDipFromPx(px);
        if (Math.abs(f)>0.01)
            shift = getDipFromPx((int)(lines*f));
        return shift;
    }

    //
    // Density
    //
    
    public static float getDensity() {
    	// Returns the cached value without reading the display.
    	return getDensity(null);
    }
    
    public static float getDensity(Activity activity) {
    	// A non-null activity refreshes the cached density before it is returned.
    	if (activity != null)
    		initDensity(activity);
    	
		return _density;
	}
    
    public static void setDensity(float density) {
		_density = density;
	}

    public static void initDensity(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        _density = dm.density;
    }

    public static void initDensity(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        _density = dm.density;
    }

    public static int getDPI(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        return dm.densityDpi;
    }

    public static boolean isMdpiDevice() {
        // Exact comparison with the cached density, which is also true before any init has run.
        return (_density == 1);
    }
}
