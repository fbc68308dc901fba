/*
 * Robolectric tests of the BarcodeScanner plug-in, reached the way the page reaches it, plus
 * helpers that AppTest and AppStart reuse. A test launches PhoneGapActivity and calls an action
 * through the bridge. It then plays any screen the action starts, hands that screen's result back,
 * and waits for the javascript: URL that answers callback cb1. Answers are built on worker threads
 * and delivered with runOnUiThread, so every wait idles the main looper and polls.
 */
package com.fenreza.lss_dishes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenreza.lss_dishes.zxing.decoding.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.concurrent.Callable;

import org.apache.cordova.DroidGap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	/** Starts the app as the launcher does. */
	static ActivityController<PhoneGapActivity> launch() {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), PhoneGapActivity.class);
		return Robolectric.buildActivity(PhoneGapActivity.class, i).setup();
	}

	/** Idles the main looper until what gives something, for at most 5 s. */
	static <T> T await(Callable<T> what) throws Exception {
		// 500 rounds with a 10 ms sleep give about 5 s, not counting idle time; a null from what
		// means the value is not ready yet.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = what.call();
			if (t != null) {
				return t;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	static Intent started(Activity a) throws Exception {
		// getNextStartedActivity removes the intent it returns, so successive calls step through
		// the started screens in order; tests call it once to skip the loading screen.
		return await(() -> shadowOf(a).getNextStartedActivity());
	}

	static String loaded(PhoneGapActivity a) {
		return shadowOf(a.appView).getLastLoadedUrl();
	}

	/** Calls the plug-in through the bridge, as the page does. */
	static void call(PhoneGapActivity a, String action, String args) {
		// Loading about:blank first clears the last answer, so answer() waits for this call's
		// javascript: URL and not an earlier one.
		a.appView.loadUrl("about:blank");
		((DroidGap.Bridge) shadowOf(a.appView).getJavascriptInterface("cordovaBridge"))
				.exec("BarcodeScanner", action, "cb1", args);
	}

	/** The javascript: URL that hands the plug-in's answer to the page. */
	static String answer(PhoneGapActivity a) throws Exception {
		return await(() -> loaded(a).startsWith("javascript:") ? loaded(a) : null);
	}

	static String js(String message) {
		// js("1.0") gives javascript:cordova.callback('cb1',0,"1.0"); 0 is the stub's OK status
		// and the message is quoted as JSON, so a stored "0" plus a newline is expected as
		// js("0\\n").
		return "javascript:cordova.callback('cb1',0,\"" + message + "\")";
	}

	/** Calls an action that opens a screen (after the loading screen); gives that screen's intent. */
	static Intent opens(PhoneGapActivity a, String action, String args) throws Exception {
		// Skips the loading screen's intent, so the intent returned is the one for the action's
		// screen.
		started(a);
		call(a, action, args);
		return started(a);
	}

	/** Once the screen finishes, hands its result back to the app, as Android does. */
	static void handBack(PhoneGapActivity a, Intent in, Activity s) throws Exception {
		await(() -> s.isFinishing() ? s : null);
		// receiveResult matches the intent to the request code it was started with and calls
		// onActivityResult, which passes the result on to the plug-in.
		shadowOf(a).receiveResult(in, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	@Test
	public void getSoftVersionAnswersVersionName() throws Exception {
		PhoneGapActivity a = launch().get();
		call(a, "getSoftVersion", "[]");
		assertEquals(js("1.0"), answer(a));
	}

	@Test
	public void sourceUserAnswersStoredLine() throws Exception {
		PhoneGapActivity a = launch().get();
		call(a, "source_user", "[]");
		assertEquals(js("0\\n"), answer(a));
	}

	@Test
	public void setWifiOpensWifiSettingsAndAnswersOnReturn() throws Exception {
		PhoneGapActivity a = launch().get();
		Intent in = opens(a, "setWifi", "[]");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, in.getAction());
		// A cancelled result with no data is answered with an empty string.
		shadowOf(a).receiveResult(in, Activity.RESULT_CANCELED, null);
		assertEquals(js(""), answer(a));
	}

	@Test
	public void acLoadClosesLoadingScreen() throws Exception {
		PhoneGapActivity a = launch().get();
		MainActivity m = Robolectric.buildActivity(MainActivity.class, started(a)).create().get();
		call(a, "acLoad", "[]");
		assertEquals(js("1"), answer(a));
		assertTrue(m.isFinishing());
	}

	@Test
	public void acIntentTellsWhetherInstalled() throws Exception {
		PhoneGapActivity a = launch().get();
		call(a, "acIntent", "[{\"packageName\":\"com.fenreza.lss_dishes\"}]");
		// 0 means the package is installed, and 1 means it is not.
		assertEquals(js("0"), answer(a));
		call(a, "acIntent", "[{\"packageName\":\"com.example.none\"}]");
		assertEquals(js("1"), answer(a));
	}

	@Test
	public void acGoIntentStartsInstalledPackage() throws Exception {
		PhoneGapActivity a = launch().get();
		started(a);
		call(a, "acGoIntent", "[{\"packageName\":\"com.fenreza.lss_dishes\"}]");
		assertEquals(js("0"), answer(a));
		// Starting the app's own package brings up its launcher screen, PhoneGapActivity.
		assertEquals(PhoneGapActivity.class.getName(), started(a).getComponent().getClassName());
		call(a, "acGoIntent", "[{\"packageName\":\"com.example.none\"}]");
		assertEquals(js("1"), answer(a));
	}

	@Test
	public void scanAnswersDecodedCode() throws Exception {
		PhoneGapActivity a = launch().get();
		Intent in = opens(a, "scan", "[{\"description\":\"请扫描二维码\"}]");
		CaptureActivity s = Robolectric.buildActivity(CaptureActivity.class, in).setup().get();
		// The content view's first child is the FrameLayout, whose child 1 is the caption added
		// after the SurfaceView.
		ViewGroup frame = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("请扫描二维码", ((TextView) frame.getChildAt(1)).getText().toString());
		// camera is package-private in another package, so it is read through reflection.
		Camera camera = ReflectionHelpers.getField(s, "camera");
		// 640 × 480 × 3 / 2 = 460800 bytes, a YUV frame for a 640×480 preview; all zeros hold no
		// code, so the screen stays open.
		byte[] data = new byte[640 * 480 * 3 / 2];
		shadowOf(camera).invokePreviewCallback(data);
		assertFalse(s.isFinishing());
		BitMatrix qr = new QRCodeWriter().encode("table-12", BarcodeFormat.QR_CODE, 400, 400);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				// Dark modules become 0 and light ones 255, shifted by 120 columns and 40 rows to
				// center the 400×400 code in 640×480, since (640 − 400) / 2 = 120 and (480 − 400)
				// / 2 = 40; pixel (0, 0) lands at 40 × 640 + 120 = 25720.
				data[(y + 40) * 640 + x + 120] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(data);
		assertTrue(s.isFinishing());
		handBack(a, in, s);
		assertEquals(js("table-12"), answer(a));

		call(a, "scan", "[{\"description\":\"请扫描二维码\"}]");
		in = started(a);
		s = Robolectric.buildActivity(CaptureActivity.class, in).setup().get();
		// Back finishes the screen with no result intent, so the answer is empty.
		s.onBackPressed();
		handBack(a, in, s);
		assertEquals(js(""), answer(a));
	}

	@Test
	public void latAndlngAnswersFirstFix() throws Exception {
		PhoneGapActivity a = launch().get();
		Intent in = opens(a, "latAndlng", "[]");
		Activity s = Robolectric.buildActivity(LocationActivity.class, in).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		// The simulated GPS fix reaches the listener that LocationActivity registered in onCreate.
		shadowOf((LocationManager) s.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		handBack(a, in, s);
		assertEquals(js("30.5,114.25"), answer(a));
	}

	private void share(int whichShare, Class<? extends Activity> screen) throws Exception {
		PhoneGapActivity a = launch().get();
		// whichShare picks the screen (0 for WeChat, 1 for QQ, as the two tests show); the image
		// URL names a file the test never creates, so no thumbnail is fetched.
		Intent in = opens(a, "wxShare", "[{\"appid\":\"wx1\",\"whichShare\":" + whichShare + ",\"shareType\":1,"
				+ "\"title\":\"小炒\",\"description\":\"好吃\",\"webpageUrl\":\"https://www.dishes.example/d/1\","
				+ "\"imageUrl\":\"file:///none.png\"}]");
		assertEquals(screen.getName(), in.getComponent().getClassName());
		assertEquals("https://www.dishes.example/d/1", in.getStringExtra("webpageUrl"));
		assertEquals(1, in.getIntExtra("shareType", 0));
		Activity s = Robolectric.buildActivity(screen, in).setup().get();
		handBack(a, in, s);
		assertEquals(js(""), answer(a));
	}

	@Test
	public void wxShareToWeChat() throws Exception {
		share(0, WxActivity.class);
	}

	@Test
	public void wxShareToQQ() throws Exception {
		share(1, QQActivity.class);
	}

	@Test
	public void wxPayAnswersWeChatsCode() throws Exception {
		PhoneGapActivity a = launch().get();
		Intent in = opens(a, "wxPay", "[{\"appId\":\"wx1\",\"partnerId\":\"p\",\"prepayId\":\"wx2\",\"packageValue\":\"Sign=WXPay\","
				+ "\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}]");
		assertEquals("wx2", in.getStringExtra("prepayId"));
		// In the test sendReq returns false, so the screen reports ERR_COMM at once and the page
		// gets "-1".
		assertTrue(Robolectric.buildActivity(WxPayActivity.class, in).setup().get().isFinishing());
		assertEquals(js("-1"), answer(a));

		call(a, "wxPay", "[]");
		// Built without extras, as WeChat's reply would arrive, so onCreate goes to handleIntent;
		// onResp is then called directly with a pay response, and its code 0 reaches the page.
		WxPayActivity entry = Robolectric.buildActivity(WxPayActivity.class).setup().get();
		PayResp resp = new PayResp();
		resp.errCode = 0;
		entry.onResp(resp);
		assertEquals(js("0"), answer(a));
	}
}
