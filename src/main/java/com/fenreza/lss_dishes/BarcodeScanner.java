/*
 * Cordova plugin that turns each JavaScript action into one blocking call. execute clears the
 * shared static resultHandler, runs the branch whose name matches the action, then polls until
 * some code sets resultHandler and returns that value as an OK result. Some actions answer at once
 * (version, stored source user, package checks). Others answer later, when a launched activity
 * reports back through onActivityResult or when wxPayRe is called. Scan and location screens are
 * opened from a fresh thread through the two handlers, while share and pay requests pass their
 * JSON fields on as intent extras.
 */
package com.fenreza.lss_dishes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.fenreza.lss_dishes.zxing.decoding.CaptureActivity;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 *                 插件：包含二维码扫描和微信普通分享, 微信支付, 获取应用版本号
 */
public class BarcodeScanner extends Plugin {

	// 插件返回结果
	static volatile String resultHandler = null;

	// 分享与扫描参数
	static String title = "", description = "", webpageUrl = "", imageUrl = "",
			intfrom = "", packageName = "";

	int whichShare = 0; // 0 微信 1 QQ

	int shareType = 0; // 分享类型

	String appId = "";

	String  partnerId = "", prepayId = "", packageValue = "", nonceStr = "", timeStamp = "", sign = "";

	PluginResult result = null;

	Context context;

	SharedPreferences sp;

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		/*
		 * 微信/QQ分享
		 * 
		 * name : wxShare parameter : {jsonObject}
		 * 需要参数 appid(APP ID), whichShare(0:微信, 1:QQ), shareType,
		 * title(标题), description(内容), webpageUrl(网页链接), imageUrl(图片地址)
		 * 
		 * 
		 * 二维码扫描
		 * 
		 * name : scan
		 * 
		 * 微信支付
		 * 
		 * name : wxPay parameter : {jsonObject} 需要参数 appId, partnerId,
		 * prepayId, packageValue, nonceStr, timeStamp, sign
		 * 
		 * 获取应用版本号
		 * 
		 * name : getSoftVersion
		 */
		System.out.println("action:" + action + "\n" + "args:" + args.toString()
				+ "\n" + "callbackId:" + callbackId);
		// Cleared first so the wait loop below ends only on an answer produced during this call; a
		// value left over from an earlier call would otherwise be returned at once.
		resultHandler = null;

		// 扫描二维码
		// 参数 description 为扫描提示文本，intfrom 可选

		if (action.equals("scan")) {
			try {
				// Each array element overwrites description, so with several objects the last one
				// wins; intfrom is static and only replaced when present, so a call that omits it
				// reuses the previous scan's value.
				for (int i = 0; i < args.length(); i++) {
					description = args.getJSONObject(i).getString("description");
					if (args.getJSONObject(i).has("intfrom")) {
						intfrom = args.getJSONObject(i).getString("intfrom");
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// A JSONException above is only printed, so the scanner still opens with whatever
			// description was last stored.
			startThread();
		}

		// 获取应用版本号 //不需要参数
		if (action.equals("getSoftVersion")) {
			// Answers at once with the installed versionName, or "" when the package lookup fails.
			resultHandler = getLocal_versionName(this.cordova.getActivity());
		}

		// 读取来源用户
		if (action.equals("source_user")) {
			sp = cordova.getActivity().getSharedPreferences("lsp_dishes",
					Context.MODE_PRIVATE);
			// Reads the value PhoneGapActivity.readFile stored from the source_user.txt asset, or
			// "0" when nothing was ever stored under that key.
			resultHandler = sp.getString("source_user", "0");
		}

		// 跳转设置wifi界面
		if (action.equals("setWifi")) {
			Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// Request code 0 routes the return from Wi-Fi settings to the scan branch of
			// onActivityResult, which supplies the answer.
			this.cordova.startActivityForResult(this, mIntent, 0);
		}
		
		// 加载主页面
		if (action.equals("acLoad")) {
			// mainMod is the last MainActivity created; finishing it ends the waiting screen, and
			// this action answers "1" immediately.
			MainActivity.mainMod.finish();
			resultHandler = "1";
		}
		

		// 分享请求
		if (action.equals("wxShare")) {
			try {
				for (int i = 0; i < args.length(); i++) {

					appId = args.getJSONObject(i).getString("appid");

					whichShare = args.getJSONObject(i).getInt("whichShare");

					shareType = args.getJSONObject(i).getInt("shareType");

					webpageUrl = args.getJSONObject(i).getString("webpageUrl");

					title = args.getJSONObject(i).getString("title");

					description = args.getJSONObject(i).getString("description");

					imageUrl = args.getJSONObject(i).getString("imageUrl");
				}

				Intent intent = null;

				// 跳转(0:跳转微信分享.1:跳转QQ分享)

				switch (whichShare) {
				case 0:
					intent = new Intent(cordova.getActivity(), WxActivity.class);
					break;
				case 1:
					intent = new Intent(cordova.getActivity(), QQActivity.class);
					break;
				}

				intent.putExtra("appId", appId);

				intent.putExtra("whichShare", whichShare);

				intent.putExtra("shareType", shareType);

				intent.putExtra("webpageUrl", webpageUrl);

				intent.putExtra("title", title);

				intent.putExtra("description", description);

				intent.putExtra("imageUrl", imageUrl);

				// The answer comes later, from onActivityResult case 0, when the share screen
				// closes.
				cordova.startActivityForResult(this, intent, 0);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return new PluginResult(PluginResult.Status.ERROR, e1.getMessage());
			}
		}

		// 微信支付调用
		if (action.equals("wxPay")) {
			try {
				for (int i = 0; i < args.length(); i++) {

					appId = args.getJSONObject(i).getString("appId");

					partnerId = args.getJSONObject(i).getString("partnerId");

					prepayId = args.getJSONObject(i).getString("prepayId");

					packageValue = args.getJSONObject(i).getString(
							"packageValue");

					nonceStr = args.getJSONObject(i).getString("nonceStr");

					timeStamp = args.getJSONObject(i).getString("timeStamp");

					sign = args.getJSONObject(i).getString("sign");

				}

				Intent intent = new Intent(cordova.getActivity(),
						WxPayActivity.class);

				intent.putExtra("appId", appId);

				intent.putExtra("partnerId", partnerId);

				intent.putExtra("prepayId", prepayId);

				intent.putExtra("packageValue", packageValue);

				intent.putExtra("nonceStr", nonceStr);

				intent.putExtra("timeStamp", timeStamp);

				intent.putExtra("sign", sign);

				// Request code 1 is also used by latAndlng, so onActivityResult case 1 handles
				// both; wxPayRe can also set the answer.
				cordova.startActivityForResult(this, intent, 1);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return new PluginResult(PluginResult.Status.ERROR, e1.getMessage());
			}
		}

		// 检查其它应用是否已安装

		if (action.equals("acIntent")) {
			try {
				for (int i = 0; i < args.length(); i++) {
					// packageName is static and only replaced when present, so a call without it
					// checks the previously requested package.
					if (args.getJSONObject(i).has("packageName")) {
						packageName = args.getJSONObject(i).getString(
								"packageName");
					}
				}

				PackageInfo pi = null;
				try {
					pi = cordova.getActivity().getPackageManager()
							.getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					pi = null;
					e.printStackTrace();
				}

				// Installed answers "0" and not installed answers "1"; acGoIntent uses the same
				// codes.
				if (pi != null) {
					resultHandler = "0";
				} else {
					resultHandler = "1";
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// 跳转应用 已安装直接跳转
		if (action.equals("acGoIntent")) {
			try {
				for (int i = 0; i < args.length(); i++) {
					if (args.getJSONObject(i).has("packageName")) {
						packageName = args.getJSONObject(i).getString(
								"packageName");
					}
				}

				PackageInfo pi = null;
				try {
					pi = cordova.getActivity().getPackageManager()
							.getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					pi = null;
					e.printStackTrace();
				}

				if (pi != null) {

					Intent intent = cordova
							.getActivity().getPackageManager()
							.getLaunchIntentForPackage(packageName);

					// A package can be installed yet have no launcher entry;
					// getLaunchIntentForPackage then returns null and the action answers "1".
					if (intent != null) {
						cordova.getActivity().startActivity(intent);

						resultHandler = "0";
					} else {
						resultHandler = "1";
					}

				} else {
					resultHandler = "1";
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		// 获取经纬度
		if (action.equals("latAndlng")) {
			// The answer arrives through onActivityResult case 1, taken from LocationActivity's
			// resultHandler extra.
			locationStartThread();
		}
		
		
		// 等待插件返回
		while (resultHandler == null) {

			// Polls the volatile field every 100 ms; an interrupt is only printed and polling goes
			// on, so execute returns only after a branch, onActivityResult or wxPayRe has stored a
			// non-null value.
			try {
				Thread.sleep(100);

			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
		System.out.println("resultHandler==" + resultHandler);
		result = new PluginResult(PluginResult.Status.OK, resultHandler);

		resultHandler = null;

		return result;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Request code 0 covers scan, share and Wi-Fi settings; code 1 covers location and pay.
		switch (requestCode) {

		// 扫码
		case 0:
			// Only resultCode 0 is treated as a result; any other code leaves resultHandler null,
			// so execute keeps waiting. A screen closed with no answer (the scan cancelled, back from
			// Wi-Fi settings or a share) answers "".
			if (resultCode == 0) {
				if (intent != null) {
					resultHandler = intent.getStringExtra("resultHandler");
				} else {
					resultHandler = "";
				}
			}
			break;
			
		// 定位
		case 1:
			// Unlike case 0, a null intent here leaves resultHandler null, so execute keeps
			// waiting.
			if (resultCode == 0) {
				if (intent != null) {
					resultHandler = intent.getStringExtra("resultHandler");
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void startThread() {
		// The thread's run calls handleMessage directly instead of posting the message, so the
		// capture screen is launched from this new thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				handler.handleMessage(msg);
			}
		};
		thread.start();
	}
	
	private void locationStartThread() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message msg = locationHandler.obtainMessage();
				locationHandler.handleMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * description and intfrom are read when this runs, after execute's scan branch has stored
	 * them.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent i = new Intent(cordova.getActivity(), CaptureActivity.class);
			i.putExtra("textShow", description);
			i.putExtra("intfrom", intfrom);
			cordova.startActivityForResult(BarcodeScanner.this, i, 0);
		}
	};
	
	Handler locationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent i = new Intent(cordova.getActivity(), LocationActivity.class);
			cordova.startActivityForResult(BarcodeScanner.this, i, 1);
		}
	};

	/**
	 * Static so code without this plugin instance can release the wait; for example, wxPayRe(-2)
	 * makes execute answer "-2".
	 */
	static public void wxPayRe(int ret) {

		resultHandler = String.valueOf(ret);
	}

	/**
	 * Returns "" if the package manager cannot find the caller's own package.
	 */
	public static String getLocal_versionName(Context mContext) {
		String local_versionName = "";
		try {
			local_versionName = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		return local_versionName;
	}

}
