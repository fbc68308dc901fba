/*
 * Handles both ends of a WeChat payment. Started with a prepayId extra, it copies the extras into
 * a PayReq, sends it and closes. Started without one, it hands the intent to the SDK, which calls
 * onResp, and the error code of a pay response goes to BarcodeScanner.wxPayRe.
 */
package com.fenreza.lss_dishes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付: sends the PayReq; WeChat's answer comes back here as wxapi.WXPayEntryActivity.
 */
public class WxPayActivity extends Activity implements IWXAPIEventHandler {

	IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		api = WXAPIFactory.createWXAPI(this, in.getStringExtra("appId"), false);
		if (!in.hasExtra("prepayId")) {
			api.handleIntent(in, this);
			return;
		}
		PayReq req = new PayReq();
		req.appId = in.getStringExtra("appId");
		req.partnerId = in.getStringExtra("partnerId");
		req.prepayId = in.getStringExtra("prepayId");
		req.packageValue = in.getStringExtra("packageValue");
		req.nonceStr = in.getStringExtra("nonceStr");
		req.timeStamp = in.getStringExtra("timeStamp");
		req.sign = in.getStringExtra("sign");
		api.registerApp(req.appId);
		// When sendReq returns false, no answer will come back from WeChat, so ERR_COMM (-1) is
		// reported at once; the test sees "-1".
		if (!api.sendReq(req)) {
			BarcodeScanner.wxPayRe(BaseResp.ErrCode.ERR_COMM);
		}
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Other response types are ignored, but the screen still closes.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			BarcodeScanner.wxPayRe(resp.errCode);
		}
		finish();
	}
}
