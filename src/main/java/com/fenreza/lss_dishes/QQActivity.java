/*
 * Screen with no layout that sends a share to the QQ client through the Tencent SDK as soon as it
 * is created. It finishes itself on completion, error or cancel. Finishing without setResult gives
 * result code 0, so BarcodeScanner's onActivityResult answers "".
 */
package com.fenreza.lss_dishes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQActivity extends Activity {

	public String mAppid = "YOUR_QQ_APP_ID";
	Tencent mTencent;

	int whichShare = 0;
	int shareType = 0;
	String title = "";
	String description = "";
	String webpageUrl = "";
	String imageUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTencent = Tencent.createInstance(mAppid, this);
		init();
		share();
	}

	private void init() {
		// Extras come from BarcodeScanner's wxShare branch; string extras are null when absent.
		whichShare = getIntent().getIntExtra("whichShare", 0);
		shareType = getIntent().getIntExtra("shareType", 0);
		title = getIntent().getStringExtra("title");
		description = getIntent().getStringExtra("description");
		webpageUrl = getIntent().getStringExtra("webpageUrl");
		imageUrl = getIntent().getStringExtra("imageUrl");
	}

	// QQ好友分享

	public void share() {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		// The link, title, summary and image sent are the values read in init, so init must run
		// before share.
		params.putString("targetUrl", webpageUrl);
		params.putString("title", title);
		params.putString("summary", description);
		params.putString("imageUrl", imageUrl);
		params.putString("appName", "返回样例餐厅");
		mTencent.shareToQQ(this, params, new IUiListener() {

			@Override
			public void onError(UiError e) {
				QQActivity.this.finish();
			}

			@Override
			public void onComplete(Object response) {
				QQActivity.this.finish();

			}

			@Override
			public void onCancel() {
				QQActivity.this.finish();
			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only logs; the share outcome itself arrives through the IUiListener callbacks.
		System.out.println("分享完了");
	}    

}
