/*
 * Stand-in for Cordova 2.x's Plugin, which no registry serves: what a plug-in gets and overrides.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;

public abstract class Plugin {

	public DroidGap cordova;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
