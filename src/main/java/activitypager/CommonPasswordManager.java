/*
 * Waits for a lock to report its password list while a background service talks to it. onCreate
 * starts CommonPasswordManagerServiceer with the device type and id from the launching Intent. It
 * also shows a hint for that device type, starts a looping animation and registers a receiver for
 * the "ff23" action. When that broadcast arrives, the screen opens DevicesSettingUp with the
 * device id and any "list" extra, then finishes and leaves the service running. Leaving the screen
 * any other way stops the service in onDestroy.
 */
package activitypager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import raldator.CommonPasswordManagerServiceer;

import cn.com.evvoro.main.R;

/**
* 普通密码管理界面
*/
@SuppressWarnings("deprecation")
public class CommonPasswordManager extends Activity implements View.OnClickListener{
		
		private ImageView addequipment_connect;
		private Intent mIntent;
		private BroadcastReceiver broadcastReceiver;
		private TextView CommonPassword_return;
		private String device_id;
		/**
		 * Stays true unless the receiver hands over to DevicesSettingUp; onDestroy stops the
		 * service only while it is true.
		 */
		private boolean closeservice = true;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.commonpasswordmanager);
			init();
			MyBroadCast();
		}
		
		private void init(){
					// Must run first, because it sets device_id, which the receiver later
					// forwards.
					StartService();
					addequipment_connect = (ImageView) findViewById(R.id.addequipment_connect);
					AnimationDrawableStart();
					CommonPassword_return = (TextView) findViewById(R.id.CommonPassword_return);
					CommonPassword_return.setOnClickListener(this);
		}
	     
		private void AnimationDrawableStart(){
			    addequipment_connect.setImageResource(R.drawable.connectiamg);
				// The cast needs connectiamg to be an animation drawable; any other drawable type
				// throws ClassCastException here.
				AnimationDrawable animationDrawable = (AnimationDrawable) addequipment_connect.getDrawable();
			    animationDrawable.start();
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.CommonPassword_return:
				finish();
				break;
			default:
				break;
			}
		}
	   /**
	    * 开启广播接收者，并注册
	    */
	    public void MyBroadCast(){
	    	 broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {					 
					// Both branches open DevicesSettingUp with device_id and finish; the only
					// difference is whether the "list" extra is passed on.
					if(intent.getStringExtra("list") == null){	
						 Intent inten = new Intent(CommonPasswordManager.this,DevicesSettingUp.class);
						 inten.putExtra("device_id", device_id);
 				         startActivity(inten);
 				         closeservice = false;
 				         finish();
					}else{
						 Intent inten = new Intent(CommonPasswordManager.this,DevicesSettingUp.class);
						 String string = intent.getExtras().getString("list");
		 				 inten.putExtra("list",string);
		 				 inten.putExtra("device_id", device_id);
		 				 startActivity(inten);
		 				 closeservice = false;
		 				 finish();
					}					 					 			
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ff23");
			// Registered in onCreate and unregistered in onDestroy, so the receiver is active for
			// the whole life of the activity.
			registerReceiver(broadcastReceiver, intentFilter);
	    }
	    /**
	     * 开启后台Service
	     */
	    public void StartService(){
	    	Intent intent = getIntent();
	    	device_id = intent.getStringExtra("device_id");
	    	 String code = intent.getStringExtra("Equipmenttype");
	    	 JudgmentVersion(code);
	    	 mIntent = new Intent(this, CommonPasswordManagerServiceer.class);
	    	 mIntent.putExtra("Equipmenttype", code);
	    	 mIntent.putExtra("device_id", device_id);
			 startService(mIntent);
	    }
	    
	    @Override
	    protected void onDestroy() {
	    	 super.onDestroy();
	    	 if (closeservice) {
	    		 stopService(mIntent);
			  }
	    	 // Balances the registerReceiver call in MyBroadCast, which onCreate always runs.
	    	 unregisterReceiver(broadcastReceiver);
	    }
	   /**
	    * 根据设备类型显示提示
	    * @param code
	    */
		private void JudgmentVersion(String code){
			 if (code != null && !code.equals("")) {    		
				// A code that is not a decimal integer makes parseInt throw NumberFormatException,
				// which is not caught here; a null or empty code skips the hint entirely. Codes
				// 101 and 111 share one hint, 113 has its own, and any other number gets the
				// default.
				switch (Integer.parseInt(code)) {
				case 101:
					Prompt("请按下设备的设置键");
					 break;
				case 111:
					Prompt("请按下设备的设置键");				
					 break;
				case 113:
					Prompt("请把手机直接靠近门锁，不要点击门锁上的按键。");
					break;
				default:
					Prompt("请先直接靠近门锁，如果20s没有反映，请按下设置键在靠近门锁。");				
					break;
				}
			}
		}
        /**
         * 提示框
         * @param str
         */
		public void Prompt(String str) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.promptdailong, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setCancelable(false);
			// The dialog cannot be cancelled by the back key, so the Promptqueren button is the
			// way to close it.
			final AlertDialog dialog = builder.create();
			dialog.show();
			TextView promptcontent = (TextView) view
					.findViewById(R.id.Promptcontent);
			// A null text leaves whatever the layout's Promptcontent view already shows.
			if (str != null) {
				promptcontent.setText(str);
			}
			Button butt = (Button) view.findViewById(R.id.Promptqueren);
			butt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

}
