/*
 * Waiting screen shown while the web page loads. After each resume, a 30-second one-shot timer
 * triggers a dialog. The user's choice there, or the back key, is passed to PhoneGapActivity
 * through its static isResult before this activity finishes itself.
 */
package com.fenreza.lss_dishes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	
	Context context;
	/**
	 * Static so BarcodeScanner's acLoad and PhoneGapActivity.onReceivedError can finish this
	 * screen; it is null until onCreate runs.
	 */
	public static MainActivity mainMod = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mainMod = this;
		setContentView(R.layout.activity_main);
	}
	
	Timer timer=null;
	TimerTask task;
	
	@Override
	protected void onPause() {
		super.onPause();
		// onResume always runs before onPause, so timer and task are set here; a cancelled
		// TimerTask cannot be scheduled again, which is why onResume builds a new one each time.
		timer.cancel();
		task.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myTimerTask();
		timer=new Timer(true);
		timer.schedule(task, 30*1000);//延时30*1000
	}
	
	private void myTimerTask(){
		task=new TimerTask() {
			@Override
			public void run() {
				// timeHandler belongs to the main thread, which shows the dialog; the timer thread
				// only sends it the message.
				Message msg = timeHandler.obtainMessage();
				timeHandler.sendMessage(msg);
			}
		};
	}
	
	Handler timeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			new AlertDialog.Builder(mainMod)
			.setTitle("系统提示")
			.setMessage("无法连接到示例外卖！！！")
			.setPositiveButton("重新连接",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
				
							// PhoneGapActivity.onResume treats 2 as reload and 1 as quit.
							PhoneGapActivity.isResult = 2;
							MainActivity.this.finish();
						}
					})
			.setNegativeButton("稍后再试",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
				
							PhoneGapActivity.isResult = 1;
							MainActivity.this.finish();
						}
					}).setCancelable(false).show();
		};

	};
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			PhoneGapActivity.isResult = 1;
			MainActivity.this.finish();
			return true;
			
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
}
