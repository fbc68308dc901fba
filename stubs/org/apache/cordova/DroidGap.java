/*
 * Stand-in for Cordova 2.x's DroidGap, which no registry serves: an Activity showing a WebView,
 * with the plug-ins named in res/xml/config.xml and a bridge through which the page calls them.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class DroidGap extends Activity {

	public WebView appView;
	protected final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private Plugin activityResultCallback;
	private final Handler handler = new Handler();
	private final Runnable loadTimeout = new Runnable() {
		public void run() {
			onReceivedError(WebViewClient.ERROR_CONNECT, "The connection to the server was unsuccessful.", appView.getUrl());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				handler.removeCallbacks(loadTimeout);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				handler.removeCallbacks(loadTimeout);
				DroidGap.this.onReceivedError(errorCode, description, failingUrl);
			}
		});
		appView.addJavascriptInterface(new Bridge(), "cordovaBridge");
		setContentView(appView);
		loadPlugins();
	}

	private void loadPlugins() {
		XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
		try {
			for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
				if (e == XmlResourceParser.START_TAG && "plugin".equals(xml.getName())) {
					Plugin plugin = (Plugin) Class.forName(xml.getAttributeValue(null, "value")).newInstance();
					plugin.cordova = this;
					plugins.put(xml.getAttributeValue(null, "name"), plugin);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("res/xml/config.xml", e);
		}
	}

	public void setBooleanProperty(String name, boolean value) {
		getIntent().putExtra(name, value);
	}

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	/** Loads the page; one not finished within loadUrlTimeoutValue ms gets onReceivedError. */
	public void loadUrl(String url) {
		handler.removeCallbacks(loadTimeout);
		handler.postDelayed(loadTimeout, getIntent().getIntExtra("loadUrlTimeoutValue", 20000));
		appView.loadUrl(url);
	}

	/**
	 * Empty in this stub, so a load error or timeout does nothing unless a subclass overrides it;
	 * Cordova's DroidGap instead loads its error URL or shows an error dialog.
	 */
	public void onReceivedError(int errorCode, String description, String failingUrl) {
	}

	public Activity getActivity() {
		return this;
	}

	/** Starts the screen on the main thread; its result goes to the plug-in. */
	public void startActivityForResult(Plugin plugin, final Intent intent, final int requestCode) {
		activityResultCallback = plugin;
		runOnUiThread(new Runnable() {
			public void run() {
				startActivityForResult(intent, requestCode);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/** What the page calls: the plug-in runs on a worker thread, its answer goes to the callback. */
	public class Bridge {
		@JavascriptInterface
		public void exec(final String service, final String action, final String callbackId, final String args) {
			new Thread() {
				public void run() {
					PluginResult r;
					try {
						r = plugins.get(service).execute(action, new JSONArray(args), callbackId);
					} catch (Exception e) {
						r = new PluginResult(PluginResult.Status.ERROR, String.valueOf(e));
					}
					// Status numbers here are this stub's ordinals, OK 0 and ERROR 1, whereas
					// Cordova's PluginResult.Status puts NO_RESULT first, so OK is 1 there.
					final String js = "javascript:cordova.callback('" + callbackId + "'," + r.getStatus() + "," + r.getMessage() + ")";
					runOnUiThread(new Runnable() {
						public void run() {
							appView.loadUrl(js);
						}
					});
				}
			}.start();
		}
	}
}
