/*
 * Waiting screen shown while a background service produces a password for a device. It plays an
 * animation and starts one of two services chosen by the "v" extra, forwarding device_id and
 * Equipmenttype. The screen closes itself when any broadcast with action "pwd" arrives. The
 * receiver is registered in onCreate before init, and onDestroy unregisters it and stops the
 * service started through mIntent.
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

import raldator.SyncPasswordService;
import raldator.CopyOfTemporaryPasswordService;

import cn.com.evvoro.main.R;

public class GenerateSyncPassword extends Activity implements android.view.View.OnClickListener{

	private ImageView MyDevice_return;
	private BroadcastReceiver broadcastReceiver;
	private ImageView addequipment_connect;
	private TextView title;
	private String Equipmenttype;
	private String device_id;
	private Intent mIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generatesyncpassword);
		
		initBroadcastReceiver();
		init();
		
	}
	
	private void init(){
		
		MyDevice_return = (ImageView) findViewById(R.id.MyDevice_return);
		addequipment_connect = (ImageView) findViewById(R.id.addequipment_connect);
		title = (TextView) findViewById(R.id.title);
		
		MyDevice_return.setOnClickListener(this);
		AnimationDrawableStart();
		GetData();
	}
	
	//获取从其它界面传过来的值
		private void GetData(){
			Intent intent = getIntent();
			// Defaults to -1. Any value other than 0 or 1 starts no service and leaves mIntent
			// null.
			int v = intent.getIntExtra("v", -1);
			 device_id = intent.getStringExtra("device_id");
			 Equipmenttype=getIntent().getStringExtra("Equipmenttype");
			if(v==0){
				title.setText(intent.getStringExtra("t"));
				mIntent = new Intent(this,SyncPasswordService.class);
				mIntent.putExtra("device_id", device_id);
				mIntent.putExtra("Equipmenttype", Equipmenttype);
				startService(mIntent);
			}else if(v==1){
				title.setText(intent.getStringExtra("t"));
				mIntent = new Intent(this,CopyOfTemporaryPasswordService.class);
				mIntent.putExtra("device_id", device_id);
				mIntent.putExtra("Equipmenttype", Equipmenttype);
				startService(mIntent);
			}
		}
	

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.MyDevice_return:
			this.finish();
			break;
		default:
			break;
		}
		
	}
	private void initBroadcastReceiver(){
		//注册广播
		broadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// The value is only logged, with -1 when absent. Any "pwd" broadcast closes the
				// screen, whatever value it carries.
				int pwd=intent.getIntExtra("pwd", -1);
				Log.i("xml","接受到广播"+pwd);
				GenerateSyncPassword.this.finish();
			}
			
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("pwd");
		this.registerReceiver(broadcastReceiver, intentFilter);
	}
	
	private void AnimationDrawableStart(){
		addequipment_connect.setImageResource(R.drawable.connectiamg);
		// The cast requires connectiamg to be an animation drawable; any other drawable type
		// throws ClassCastException.
		AnimationDrawable animationDrawable = (AnimationDrawable) addequipment_connect.getDrawable();
		animationDrawable.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initBroadcastReceiver. stopService uses the same Intent,
		// so it targets whichever service class GetData started.
		this.unregisterReceiver(broadcastReceiver);
		stopService(mIntent);
	}
}
