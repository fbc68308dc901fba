/*
 * Cordova host activity that loads the remote page and works with MainActivity, the waiting
 * screen. onCreate copies the source_user.txt asset into preferences, adds a random query to the
 * page address, and loads it only if a network is up. Every load path first opens MainActivity
 * through startThread. Choices made on MainActivity come back through the static isResult, read in
 * onResume, while needLoad marks a return from network settings that should recheck and load. Load
 * failures show a retry dialog.
 */
package com.fenreza.lss_dishes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import org.apache.cordova.DroidGap;

public class PhoneGapActivity extends DroidGap {
	
	/**
	 * Set when the user opens network settings from checkNetWork's dialog; onResume clears it and
	 * retries the check and load.
	 */
	static boolean needLoad = false;
	/**
	 * 0 means nothing pending, 1 quit, 2 show the waiting screen and reload; onResume resets it to
	 * 0 so each value acts once.
	 */
	static int isResult = 0;
	
	Context context;
	SharedPreferences sp;
	String appUrl = "https://www.dishes.example/index.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		sp = getSharedPreferences("lsp_dishes", Context.MODE_PRIVATE);
		readFile();
		// Called only here, so the same random suffix is reused for every later reload.
		appUrl = url();
		boolean isCheck = checkNetWork();
		super.setBooleanProperty("loadInWebView", true);
		// Page load timeout in milliseconds, set before the first loadUrl.
		super.setIntegerProperty("loadUrlTimeoutValue", 15000);
		if (isCheck) {
			loadUrl(appUrl);
		}
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		try {
			// mainMod can be null or already finished; any exception from finishing it is printed
			// and the dialog still shows.
			MainActivity.mainMod.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(this)
				.setTitle("系统提示")
				.setMessage("无法连接到示例外卖！！！")
				.setPositiveButton("重新连接",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startThread();
								loadUrl(appUrl);
							}
						})
				.setNegativeButton("稍后再试",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PhoneGapActivity.this.finish();
							}
						}).setCancelable(false).show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isResult == 1){
			isResult = 0;
			PhoneGapActivity.this.finish();
		}else if(isResult == 2){
			isResult = 0;
			startThread();
			loadUrl(appUrl);
		}
		if (needLoad) {
			needLoad = false;
			boolean isCheck = checkNetWork();
			if (isCheck) {
				loadUrl(appUrl);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 quits and 2 reloads, the same codes isResult uses.
		if(resultCode == 1){
			PhoneGapActivity.this.finish();
		}else if(resultCode == 2){
			startThread();
			loadUrl(appUrl);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean checkNetWork() {
		boolean flag = false;
		// Either check passing counts as connected; the waiting screen is opened before true is
		// returned.
		if (isWiFiActive(context) || isNetworkAvailable(context)) {
			startThread();
			flag = true;
		} else {
			new AlertDialog.Builder(this)
					.setTitle("网络故障")
					.setMessage("无法连接网络!")
					.setPositiveButton("设置网络",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									needLoad = true;
									Intent mIntent = new Intent(
											Settings.ACTION_WIFI_SETTINGS);
									context.startActivity(mIntent);
								}
							})
					.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									PhoneGapActivity.this.finish();
								}
							}).setCancelable(false).show();
		}
		return flag;
	}
	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}
	
	private void startThread() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				// handleMessage is called directly on the new thread rather than queued on the
				// handler.
				handler.handleMessage(msg);
			}
		};
		thread.start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent i = new Intent(PhoneGapActivity.this, MainActivity.class);
			PhoneGapActivity.this.startActivity(i);
		}
	};
	
	private String url() {

		String digits = "";
		char[] base = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		Random rand = new Random();
		for (int i = 0; i < 6; i++) {
			// Each draw is prepended, so draws 1,2,3,4,5,6 give the suffix "654321" and the result
			// appUrl + "?654321".
			digits = String.valueOf(base[rand.nextInt(10)]) + digits;
		}
		return appUrl + "?" + digits;
	}

	private void readFile() {

		InputStream in = null;
		BufferedReader bf = null;
		StringBuffer sbf = new StringBuffer();
		sbf.append("");
		try {
			in = getAssets().open("source_user.txt");
			// The asset is decoded as GBK, and each line is kept with a trailing newline, so a
			// one-line file is stored as that line plus "\n".
			bf = new BufferedReader(new InputStreamReader(in,
					"GBK"));
			String line = null;
			while (true) {
				line = bf.readLine();
				if (line == null) {
					break;
				} else {
					sbf.append(line);
					sbf.append("\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (bf != null) {
					bf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (sbf.toString() != null) {
			// Stored under the key that execute's source_user action reads; on a read error,
			// whatever was read before the failure is stored.
			SharedPreferences.Editor e = sp.edit();
			e.putString("source_user", sbf.toString());
			e.commit();
		} else {
			SharedPreferences.Editor e = sp.edit();
			e.putString("source_user", "0");
			e.commit();
		}
	}

	/**
	 * 判断wifi是否连接网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWiFiActive(Context context) {
		WifiManager mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
		// True only when Wi-Fi is enabled and the connection has a non-zero IP address.
		return (mWifiManager.isWifiEnabled() && ipAddress != 0);
	}

	/**
	 * 判断网络是否连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
			// No active network, or one reported unavailable, both count as offline.
			if (networkInfo == null || !networkInfo.isAvailable()) {
				return false;
			}
		}
		return true;
	}

}
