/*
 * Runs a screen that shows a looping connection animation while LongOpenNormallyClosedService
 * works for the device given in the launching intent. The extras "v", "device_id" and "t" are read
 * in GetData. When v is 0 or 1, the title is set from "t" and the service is started with the same
 * v and device_id. A receiver registered before the service starts listens for the action
 * "LongOpenNormallyClosedService" and closes the screen when that broadcast arrives. onDestroy
 * unregisters the receiver and stops the service.
 */
package activitypager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import raldator.LongOpenNormallyClosedService;

import cn.com.evvoro.main.R;

public class LongOpenNormallyClosed extends Activity implements View.OnClickListener {
	
	ImageView MyDevice_return;
	
	TextView title;
	
	/**
	 * Taken from the launching intent and passed to the service unchanged.
	 */
	String  device_id=null;
	
	/**
	 * Set only when v is 0 or 1; onDestroy hands it to stopService.
	 */
	Intent mIntent;
	
	BroadcastReceiver broadcastReceiver;
	
	
	
	
	ImageView addequipment_connect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generatesyncpassword);
		// Registered before init starts the service, so an early broadcast from the service still
		// reaches this screen.
		initBroadcastReceiver();
		init();
	}

	private void init() {
		MyDevice_return = (ImageView) findViewById(R.id.MyDevice_return);
		addequipment_connect=(ImageView) findViewById(R.id.addequipment_connect);
		title=(TextView) findViewById(R.id.title);
		MyDevice_return.setOnClickListener(this);
		AnimationDrawableStart();
		GetData();
	}
	
	private void GetData() {
		Intent intent=this.getIntent();
		// A missing extra yields -1, which matches neither branch, so no service starts and the
		// title keeps its layout text.
		int type=intent.getIntExtra("v", -1);
		device_id=intent.getStringExtra("device_id");
		// Both branches do the same work; the value of v is only passed on to the service.
		if(type==0){
			title.setText(intent.getStringExtra("t"));
			mIntent=new Intent(this, LongOpenNormallyClosedService.class);
			mIntent.putExtra("v", type);
			mIntent.putExtra("device_id", device_id);
			startService(mIntent);
		}else if(type==1){
			title.setText(intent.getStringExtra("t"));
			mIntent=new Intent(this, LongOpenNormallyClosedService.class);
			mIntent.putExtra("v", type);
			mIntent.putExtra("device_id", device_id);
			startService(mIntent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.MyDevice_return:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void initBroadcastReceiver(){
		broadcastReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra is only logged; any broadcast with this action finishes the screen,
				// whatever its value.
				int i=intent.getIntExtra("LongOpenNormallyClosedService", -1);
				Log.i("xml","接受到广播"+ i);
				finish();
			}
		};
	
		IntentFilter inf=new IntentFilter();
		inf.addAction("LongOpenNormallyClosedService");
		registerReceiver(broadcastReceiver, inf);
	}
	
	
	private void AnimationDrawableStart() {
		addequipment_connect.setImageResource(R.drawable.connectiamg);
		// The cast needs connectiamg to be an animation-list drawable; any other drawable type
		// throws ClassCastException here.
		AnimationDrawable anim=(AnimationDrawable) addequipment_connect.getDrawable();
		anim.start();
	}
	/**
	 * Undoes the registration made in onCreate and stops the service started in GetData.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
		stopService(mIntent);
	}

}
