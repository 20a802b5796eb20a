/*
 * Collects a name and a six-byte password, passes them to the CommonPasswordManagerServiceer
 * service, and closes when a broadcast reports success. onCreate wires the clickable views, builds
 * the service intent once and registers the receiver. The "complete" click checks the fields and
 * starts the service. A broadcast on action "ff21" with "v" equal to 2 shows a toast and finishes.
 * onDestroy unregisters the receiver.
 */
package activitypager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import raldator.CommonPasswordManagerServiceer;

import cn.com.evvoro.main.R;

public class AddCommonPassword extends Activity implements View.OnClickListener {

	ImageView addpwd_return;
	TextView addpwd_complete;//完成

	EditText edit_name;//用户名
	EditText edit_pwd;//密码
    AlertDialog create;
	BroadcastReceiver broadcastReceiver;
	String device_id;

	Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addcommonpassword);
		Intent intent=getIntent();
		device_id= intent.getStringExtra("device_id");
		Log.i("xml","获得id"+device_id);
		init();
		// AddPwd puts extras on this one intent before each startService, so a repeated click
		// sends the same intent with the latest field values.
		mIntent=new Intent(AddCommonPassword.this,CommonPasswordManagerServiceer.class);
		// Registered here and unregistered in onDestroy; unregisterReceiver throws if the receiver
		// was never registered, so the two calls must stay paired.
		MyBroadCast();
	}
	/**
	 * 广播接收者
	 */
	public void MyBroadCast(){
		broadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
               // A missing "v" reads as 0, so only an explicit 2 counts as success; any other
               // value is ignored and the screen stays open.
               int value=intent.getIntExtra("v", 0);
				if(value==2)
				{
					Toast.makeText(AddCommonPassword.this,R.string.tianjiachenggong,Toast.LENGTH_LONG).show();
					finish();
				}
				
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ff21");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	private void init() {
		addpwd_return = (ImageView) findViewById(R.id.addpwd_return);
		addpwd_complete = (TextView) findViewById(R.id.addpwd_complete);
		edit_name=(EditText) findViewById(R.id.edit_name);
		edit_pwd=(EditText) findViewById(R.id.edit_pwd);
		addpwd_return.setOnClickListener(this);
		addpwd_complete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addpwd_return:
			finish();
			break;
		case R.id.addpwd_complete:
			AddPwd();
			break;
		default:
			break;
		}
	}

	/**
	 * 添加通用密码
	 */
	private void AddPwd() {
		String nicname=edit_name.getText().toString();
		String nicpwd=edit_pwd.getText().toString();
		// The limits are byte lengths in the platform default charset, not character counts. "abc"
		// (3 bytes) passes the name check, while five characters of 3 bytes each in UTF-8 (15
		// bytes) fail. The password must be exactly 6 bytes: "123456" passes, "12345" fails.
		if(nicname.getBytes().length<=12&&nicname.getBytes().length>0&&nicpwd.getBytes().length==6)
		{
			Log.i("xml","JubeBluetooth11"+nicname);
			// The screen does not close here; it waits for the "ff21" broadcast to confirm the
			// add.
			mIntent.putExtra("value",2);
			mIntent.putExtra("name", nicname);
			mIntent.putExtra("password",nicpwd);
			startService(mIntent);
		}
		else{
		Toast.makeText(this,R.string.yonghuminghuozhemimabuzhengque,Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 弹出框
	 */

	public void Dialog() {
		// Builds a non-cancelable dialog from the layout and keeps it in create; no button is
		// wired, so only code holding create can dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.addcommpassworddailog, null);
		builder.setView(v);

		builder.setCancelable(false);
		create = builder.create();
		create.show();
	}
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(broadcastReceiver);
    }
}
