package com.fenreza.lss_dishes;

import static com.fenreza.lss_dishes.PluginTest.loaded;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (outside the default test run): starts the app as the launcher
 * does and prints what came up; with -Daction=… -Dargs='[…]' it calls the plug-in as the page
 * would and prints the page's answer. Screens of the app that start are launched, and their
 * results handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		PhoneGapActivity a = PluginTest.launch().get();
		String action = System.getProperty("action");
		if (action != null) {
			// About 0.5 s, so the loading screen is up before the call.
			screens(a, 50);
			PluginTest.call(a, action, System.getProperty("args", "[]"));
		}
		// Up to about 5 s for the page's answer.
		screens(a, 500);
		System.out.println("loaded: " + loaded(a));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null) {
			System.out.println("dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
		}
	}

	/** Runs the main looper for up to n × 10 ms, or until the page gets an answer. */
	@SuppressWarnings("unchecked")
	static void screens(PhoneGapActivity a, int n) throws Exception {
		// Stops once the last loaded URL is a javascript: answer.
		for (int i = 0; i < n && !loaded(a).startsWith("javascript:"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent in = shadowOf(a).getNextStartedActivity();
			if (in != null) {
				System.out.println("started: " + in);
				// Only this app's screens are built; others, such as system settings, are only
				// printed.
				if (in.getComponent() != null && in.getComponent().getPackageName().equals(a.getPackageName())) {
					Activity s = Robolectric.buildActivity((Class<Activity>) Class.forName(in.getComponent().getClassName()), in).setup().get();
					// A screen that is already finishing after setup has its result handed back;
					// one still open is left as it is.
					if (s.isFinishing()) {
						shadowOf(a).receiveResult(in, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
					}
				}
			}
			Thread.sleep(10);
		}
	}
}
