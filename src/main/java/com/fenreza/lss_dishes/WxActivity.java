/*
 * Shares a web page link to WeChat, using values passed in the starting intent. onCreate registers
 * the app id, then init copies the extras into fields, and share reads those fields, so init must
 * run first. The thumbnail is fetched on a worker thread, and the request is sent and the screen
 * closed back on the main thread.
 */
package com.fenreza.lss_dishes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;

public class WxActivity extends Activity {

	IWXAPI api;

	/**
	 * A missing string extra makes init set these fields to null; they do not keep "".
	 */
	int shareType = 0;
	String title = "";
	String description = "";
	String webpageUrl = "";
	String imageUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appId = getIntent().getStringExtra("appId");
		api = WXAPIFactory.createWXAPI(this, appId, false);
		api.registerApp(appId);
		init();
		share();
	}

	private void init() {
		shareType = getIntent().getIntExtra("shareType", 0);
		title = getIntent().getStringExtra("title");
		description = getIntent().getStringExtra("description");
		webpageUrl = getIntent().getStringExtra("webpageUrl");
		imageUrl = getIntent().getStringExtra("imageUrl");
	}

	// 微信分享: 0 好友, 1 朋友圈; the picture is fetched off the main thread
	public void share() {
		final WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(webpageUrl));
		msg.title = title;
		msg.description = description;
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					// Any exception from the download or the scaling is only printed, and the
					// message goes out without a thumbnail.
					msg.setThumbImage(Bitmap.createScaledBitmap(bmp, 120, 120, true));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted only after the fetch has ended, either way, so the message is complete
				// before sendReq runs.
				runOnUiThread(new Runnable() {
					public void run() {
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						req.scene = shareType;
						api.sendReq(req);
						WxActivity.this.finish();
					}
				});
			}
		}.start();
	}
}
