/*
 * Robolectric tests of what happens when the app starts: the stored source_user line, the page
 * load behind the loading screen, the no-network dialog, the load timeout, and the loading
 * screen's own dialog and back key. Each test launches PhoneGapActivity through PluginTest.launch
 * and checks the URL the WebView last loaded and the screens it started. Dialogs are driven by
 * clicking a button and then idling the main looper.
 */
package com.fenreza.lss_dishes;

import static com.fenreza.lss_dishes.PluginTest.await;
import static com.fenreza.lss_dishes.PluginTest.launch;
import static com.fenreza.lss_dishes.PluginTest.loaded;
import static com.fenreza.lss_dishes.PluginTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * The dots are escaped and the query must be exactly six digits, so any other URL fails
	 * matches.
	 */
	static final String PAGE = "https://www\\.dishes\\.example/index\\.html\\?\\d{6}";

	/**
	 * await polls for up to about 5 s for a shown dialog; its title and message must then match
	 * exactly.
	 */
	static AlertDialog dialog(String title, String message) throws Exception {
		AlertDialog d = await(ShadowAlertDialog::getLatestAlertDialog);
		assertEquals(title, shadowOf(d).getTitle());
		assertEquals(message, shadowOf(d).getMessage());
		return d;
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling runs the work the click posted before the test asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startStoresSourceUserAndLoadsPageBehindLoadingScreen() throws Exception {
		PhoneGapActivity a = launch().get();
		assertEquals("0\n", a.getSharedPreferences("lsp_dishes", Context.MODE_PRIVATE).getString("source_user", null));
		assertTrue(loaded(a).matches(PAGE));
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
	}

	@Test
	public void noNetworkOffersSettingsAndLoadsOnReturn() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the real network can be restored after the offline part.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<PhoneGapActivity> c = launch();
		AlertDialog d = dialog("网络故障", "无法连接网络!");
		assertNull(loaded(c.get()));
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, started(c.get()).getAction());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Pausing and resuming the app is what should retry the load, now that the network is
		// back.
		c.pause().resume();
		assertTrue(loaded(c.get()).matches(PAGE));

		shadowOf(cm).setActiveNetworkInfo(null);
		PhoneGapActivity exit = launch().get();
		click(dialog("网络故障", "无法连接网络!"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(exit.isFinishing());
	}

	@Test
	public void loadTimeoutShowsErrorDialog() throws Exception {
		PhoneGapActivity a = launch().get();
		// Consumes the loading screen's intent, so the check below sees the one started by the
		// retry.
		started(a);
		// No dialog at 14.9 s, one at 15 s: 14900 + 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AlertDialog d = dialog("系统提示", "无法连接到示例外卖！！！");
		// After about:blank, a PAGE match below can only come from a fresh load.
		a.appView.loadUrl("about:blank");
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(loaded(a).matches(PAGE));
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
		// Another 15 s makes the retried load time out too, and the negative button then closes
		// the app.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	/** Opens the loading screen and clicks its dialog, as its 30 s timer shows it; then pauses it. */
	static MainActivity loadingDialog(PhoneGapActivity a, int button) throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, started(a)).setup();
		// Runs the screen's task on its own thread; as a daemon, that thread cannot keep the JVM
		// alive if it never ends.
		Thread timer = new Thread(c.get().task);
		timer.setDaemon(true);
		timer.start();
		click(dialog("系统提示", "无法连接到示例外卖！！！"), button);
		c.pause();
		return c.get();
	}

	@Test
	public void loadingScreenReconnectReloads() throws Exception {
		ActivityController<PhoneGapActivity> c = launch();
		assertTrue(loadingDialog(c.get(), AlertDialog.BUTTON_POSITIVE).isFinishing());
		// The same reset as in loadTimeoutShowsErrorDialog, so the resume must load PAGE again.
		c.get().appView.loadUrl("about:blank");
		c.pause().resume();
		assertTrue(loaded(c.get()).matches(PAGE));
		assertEquals(MainActivity.class.getName(), started(c.get()).getComponent().getClassName());
	}

	@Test
	public void loadingScreenLaterOrBackClosesApp() throws Exception {
		ActivityController<PhoneGapActivity> c = launch();
		assertTrue(loadingDialog(c.get(), AlertDialog.BUTTON_NEGATIVE).isFinishing());
		c.pause().resume();
		assertTrue(c.get().isFinishing());

		ActivityController<PhoneGapActivity> back = launch();
		MainActivity m2 = Robolectric.buildActivity(MainActivity.class, started(back.get())).create().get();
		m2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m2.isFinishing());
		back.pause().resume();
		assertTrue(back.get().isFinishing());
	}
}
