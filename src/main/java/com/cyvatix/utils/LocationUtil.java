package com.cyvatix.utils;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.cyvatix.JijiApp;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding through the platform Geocoder. Runs on a background thread.
 */
public class LocationUtil {

	private static final String TAG = "LocationUtil";

	/**
	 * The address lines of the first match joined, or its locality or feature name when it has no
	 * lines. "" when nothing is found or the lookup fails.
	 */
	public static String getAddress(double latitude, double longitude) {
		String address = "";
		try {
			Geocoder geocoder = new Geocoder(JijiApp.getContext(), Locale.getDefault());
			List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
			if (list != null && list.size() > 0) {
				Address a = list.get(0);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
					sb.append(a.getAddressLine(i));
				}
				address = sb.toString();
				if (StringUtils.isNullOrEmpty(address)) {
					address = a.getLocality() != null ? a.getLocality() : a.getFeatureName();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Geocoder failed", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Bad location " + latitude + "," + longitude, e);
		}
		return address == null ? "" : address;
	}
}
