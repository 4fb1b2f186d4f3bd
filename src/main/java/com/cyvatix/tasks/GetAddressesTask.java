/*
 * Waits in the background for a location fix and turns it into an address string for
 * CreateMemosActivity. The constructor records whether GPS or network location is enabled and, if
 * so, picks the best enabled fine-accuracy provider. onPreExecute starts updates from that
 * provider, and the listener stores each fix in mLocation. doInBackground polls that field and
 * geocodes it through LocationUtil; if that gives no address, it has onProgressUpdate add network
 * updates on the UI thread and polls again. onPostExecute removes the updates and passes the
 * address to the activity unless setCancell(true) was called.
 */
package com.cyvatix.tasks;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyvatix.CreateMemosActivity;
import com.cyvatix.utils.LocationUtil;
import com.cyvatix.utils.StringUtils;

public class GetAddressesTask extends AsyncTask<Void, Void, Void> {
	private static final int MAX_TRY_TIMES = 10;
	private Context mContext;
	/**
	 * volatile because the listener writes it on the main thread while getLocation reads it on the
	 * worker thread.
	 */
	private volatile Location mLocation;

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	private String bestProvider = LocationManager.GPS_PROVIDER;

	private String mAddress;
	private boolean isCancell = false;
	private boolean isServiceAvailable = false;

	private int tryTimes = 0;

	public GetAddressesTask(Context context) {
		this.mContext = context;
		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				mLocation = location;
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};
		/*
		 * Initialize the LocationServiceManager
		 */
		initPosService();
	}

	/**
	 * mLocationManager and bestProvider are set only when GPS or network is enabled; otherwise
	 * mLocationManager stays null.
	 */
	private void initPosService() {
		LocationManager status = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		if (!(status.isProviderEnabled(LocationManager.GPS_PROVIDER) || status
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
			isServiceAvailable = false;
		else {
			locationServiceInitial();
			isServiceAvailable = true;
		}
	}

	private void locationServiceInitial() {
		mLocationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		bestProvider = mLocationManager.getBestProvider(criteria, true);
	}

	// 每3秒检查一次有没有更新结果，直到取得位置或超过MAX_TRY_TIMES次
	private void getLocation() {
		// Sleeps before each check and allows up to 11 checks, about 33 seconds, because the loop
		// continues while tryTimes is at most 10. mLocation is never cleared, so a second round
		// after an earlier fix stops after one 3-second wait and only retries the geocoding.
		tryTimes = 0;
		do {
			SystemClock.sleep(3000);
			tryTimes++;
		} while (mLocation == null && tryTimes <= MAX_TRY_TIMES);
		getAddress(mLocation);
	}

	/**
	 * 获取地址
	 */
	private String getAddress(Location mLocation) {
		String address = "";
		if (mLocation == null) {
			return address;
		} else {
			address = LocationUtil.getAddress(mLocation.getLatitude(),
					mLocation.getLongitude());
			// mAddress changes only on a non-empty result, so a failed later lookup does not erase
			// an earlier address.
			if (!StringUtils.isNullOrEmpty(address))
				mAddress = address;
		}
		return address;
	}

	@Override
	protected Void doInBackground(Void... params) {
		getLocation();
		// 未取得地址时改用网络定位再试一次
		if (StringUtils.isNullOrEmpty(mAddress)) {
			publishProgress(new Void[] {});
			getLocation();
		}
		return null;
	}

	@Override
	public void onCancelled() {
		if (mLocationListener != null && mLocationManager != null)
			mLocationManager.removeUpdates(mLocationListener);
	}

	/**
	 * 设置是否取消，需要时取消任务
	 * 
	 * @param isNeedCancell
	 */
	public void setCancell(boolean isNeedCancell) {
		this.isCancell = isNeedCancell;
		// After cancel, onPostExecute is skipped and onCancelled removes the listener instead.
		// SystemClock.sleep ignores interrupts, so the polling loop still runs to its own limit.
		if (isNeedCancell)
			this.cancel(true);
	}

	/**
	 * 返回位置定位服务是否可用
	 */
	public boolean isServiceAvailable() {
		return isServiceAvailable;
	}

	@Override
	public void onPreExecute() {
		// when asynctask begin run , request location updates.
		mLocationManager.requestLocationUpdates(bestProvider, 1000, 1,
				mLocationListener);
	}

	@Override
	public void onProgressUpdate(Void... args) {
		// 改用网络定位
		super.onProgressUpdate(new Void[] {});
		try {
			// Caught for devices that have no network provider; the first round's updates stay
			// registered.
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 1, mLocationListener);
		} catch (IllegalArgumentException e) {
			// if current device dose not has network ?
		}

	}
	
	@Override
	public void onPostExecute(Void args) {
		super.onPostExecute(args);
		// when task dead or cancell , remove location update.
		mLocationManager.removeUpdates(mLocationListener);
		// The cast requires that the task was built with a CreateMemosActivity as its context.
		if (!isCancell)
			((CreateMemosActivity)mContext).onFeedBack(100, mAddress);

	}
}
