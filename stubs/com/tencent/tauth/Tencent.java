/*
 * Stand-in for QQ's SDK (com.tencent.tauth), which no registry serves. No QQ client is on this
 * machine, so every share ends in the listener's onError.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		// appId and context are ignored here.
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "QQ is not installed", params.getString("targetUrl")));
	}
}
