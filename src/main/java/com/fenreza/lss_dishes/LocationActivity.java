/*
 * Registers one listener with both the GPS and the network provider, with no minimum time or
 * distance, so the first fix from either one ends the screen with that fix as its result.
 */
package com.fenreza.lss_dishes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * 获取经纬度: answers the first fix as "latitude,longitude" under resultHandler.
 */
public class LocationActivity extends Activity implements LocationListener {

	LocationManager lm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Unregistering from both providers first stops further fixes from reaching this listener
		// while the screen finishes.
		lm.removeUpdates(this);
		// Code 0 is the value of RESULT_CANCELED, so the caller must read the extra and not check
		// for RESULT_OK; a fix at 30.5, 114.25 gives "30.5,114.25".
		setResult(0, new Intent().putExtra("resultHandler",
				location.getLatitude() + "," + location.getLongitude()));
		finish();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
