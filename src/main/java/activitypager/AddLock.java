/*
 * Adds a new lock by coordinating the CopyOfBluetoothServiceAddLock service, the user and the
 * server. On creation it plays a connecting animation, starts the service with "value" 1 and
 * requests a location from MyLocation. A "notifyfff1" broadcast with code 2 opens a naming dialog
 * and appends the device details and stored account credentials to the shared list; code 3 opens a
 * failure dialog. Confirming a name calls AddLock1, which posts the list from a worker thread.
 * Result 1 restarts the service with "value" 2; other results go through mHandler to the UI
 * thread.
 */
package activitypager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import raldator.CopyOfBluetoothServiceAddLock;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.NetWorkPost;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import until.JudGmentNetwork;
import until.MyLocation;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class AddLock extends Activity implements View.OnClickListener,MyLocation.LocatonCallBack{
	private ImageView addequipment_connect;//连接图片
	private TextView mainmykey_return;//返回
	// Static, so every instance of this screen shares the intent; the worker thread in AddLock1,
	// the failure dialog and onDestroy all reuse it.
	private static Intent mIntent;
	private BroadcastReceiver broadcastReceiver;
	// Stays 0 until the location callback runs, so a record built before a fix reports "0.0,0.0".
	private double latitude=0;
	private double longitude=0;
	private MyLocation myLocation;
	String data;//蓝牙数据
	String testID;
	String testkey;
	private AlertDialog create;
	private AlertDialog create1;
	private String Lockname;
	private Map<String,String> map;
	// Request parameters gathered across callbacks: device fields from the broadcast, a location
	// from CallBackLatitudeLongitude and the name from AddLock1. Entries are only appended, so
	// device_location can appear twice when both the callback and the broadcast add it.
	private List<NameValuePair> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, and it does here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addlock);
		init();
	}
	/**
	 * 初始化
	 */
	private void init() {
		map = new HashMap<String, String>();
		list = new ArrayList<NameValuePair>();

		addequipment_connect = (ImageView) findViewById(R.id.addequipment_connect);
		mainmykey_return=(TextView) findViewById(R.id.mainmykey_return);
		AnimationDrawableStart();

		//注册点击事件
		addequipment_connect.setOnClickListener(this);
		mainmykey_return.setOnClickListener(this);
		mIntent=new Intent(AddLock.this,CopyOfBluetoothServiceAddLock.class);
		// "value" 1 is the command sent at startup; AddLock1 later reuses the same intent with
		// "value" 2.
		mIntent.putExtra("value",1);
		startService(mIntent);
		initBroadcastReceiver();
		myLocation=new MyLocation(this);
		myLocation.CallBackObject(this);
		myLocation.Location();

	}


	/**
	 * 接收广播
	 */
	private void initBroadcastReceiver() {
		broadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// The -1 default means an intent without this extra matches neither branch and is
				// ignored.
				int notifyfff=intent.getIntExtra("notifyfff1", -1);
				Log.i("xml","接受到广播"+notifyfff);
				SharedPreferences sharedPreferences=getSharedPreferences("user", Context.MODE_PRIVATE);
				if(notifyfff==2){
					// The dialog opens before the list is filled. This handler runs to the end on
					// the main thread, so the list is complete before any confirm click can be
					// handled.
					Dialog();
					String device_id=intent.getStringExtra("device_id");
					String mac = intent.getStringExtra("mac");
					String device_battery = intent.getStringExtra("device_battery");
					String device_version = intent.getStringExtra("device_version");
					String device_typecode = intent.getStringExtra("device_typecode");
					String key = intent.getStringExtra("key");
					//发送到服务器

					String name=sharedPreferences.getString("username", "");
					String pwd=sharedPreferences.getString("password","");
					// Empty stored credentials (the "" default) send the user to LandActivity
					// instead of filling the list, but the naming dialog opened above stays up.
					if(!name.equals("")&&!pwd.equals(""))
					{
					list.add(new BasicNameValuePair("username",name));
					list.add(new BasicNameValuePair("password",pwd));
					list.add(new BasicNameValuePair("device_id", device_id));
					list.add(new BasicNameValuePair("mac", mac));
					list.add(new BasicNameValuePair("device_battery", device_battery));
					list.add(new BasicNameValuePair("device_version", device_version));
					list.add(new BasicNameValuePair("device_typecode", device_typecode + ""));
					Log.i("xml","设备类型222："+device_typecode);
					list.add(new BasicNameValuePair("key", key));
					// Uses the coordinates known at this moment, for example "0.0,0.0" when no fix
					// has arrived yet.
					list.add(new BasicNameValuePair("device_location", latitude+","+longitude));
					data="密钥"+key+":mac地址:"+mac+":电量:"+device_battery+":设备类型:"+device_typecode+":设备ID:"+device_id+"版本号："+device_version;
					}
					else{
						Toast.makeText(AddLock.this,R.string.yongminghemimashixiaoqingchongxindenglu,Toast.LENGTH_LONG).show();
						Intent intent1=new Intent(AddLock.this,LandActivity.class);
						startActivity(intent1);
					}
				}
				//密钥认证不通过的广播
				else if(notifyfff==3)
				{
					DialogFail();
				}

			}

		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("notifyfff1");
		registerReceiver(broadcastReceiver, intentFilter);

	}

	private void AnimationDrawableStart(){
		addequipment_connect.setImageResource(R.drawable.connectiamg);
		// The cast works only if R.drawable.connectiamg is an animation-list; any other drawable
		// type throws ClassCastException.
		AnimationDrawable animationDrawable = (AnimationDrawable)addequipment_connect.getDrawable();
		animationDrawable.start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainmykey_return:
			finish();
			break;
		default:
			break;

		}

	}
	/**
	 * 弹出框
	 */

	public void Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.servicedialog, null);
		builder.setView(v);

		builder.setCancelable(false);
		create = builder.create();
		create.show();
		final EditText name=(EditText) v.findViewById(R.id.doing_name);
		Button queren=(Button) v.findViewById(R.id.queren);
		Button quxiao=(Button) v.findViewById(R.id.quxiao);

		final LinearLayout lin_1=(LinearLayout) v.findViewById(R.id.lin_1);
		final LinearLayout lin_2=(LinearLayout) v.findViewById(R.id.lin_2);

		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create.dismiss();
				// Finishing triggers onDestroy, which stops the service started in init.
				finish();

			}
		});
		queren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Lockname=name.getText().toString();
				// getText().toString() gives an empty string for a blank field, so the emptiness
				// check is what rejects it; a name of only spaces passes.
				if(Lockname!=null&&!Lockname.isEmpty())
				{
					// Switches the dialog from the input panel to the second panel before the
					// request starts.
					lin_1.setVisibility(View.GONE);
					lin_2.setVisibility(View.VISIBLE);
					AddLock1();
				}
				else{
					Toast.makeText(AddLock.this,R.string.yonghumingbunengweikong,Toast.LENGTH_LONG).show();
				}
			}});
	}


	// Created on the main thread, so messages from the worker thread become toasts and dialog
	// changes on the UI thread. Codes 1 (network failure) and 2 (server refusal) close both the
	// dialog and the screen; code 3 (missing parameters) closes only the dialog.
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==2)
			{
				Toast.makeText(AddLock.this,R.string.fuwuqijujuetianjia,Toast.LENGTH_LONG).show();
				create.dismiss();
				finish();
			}
			else if(msg.what==1)
			{
				Toast.makeText(AddLock.this,R.string.wangluoliangjieshibaisuoyitianjiashibai,Toast.LENGTH_LONG).show();
				create.dismiss();
				finish();
			}
			// A separate if rather than else-if, but the codes are exclusive, so at most one
			// branch runs per message.
			if(msg.what==3){
				Toast.makeText(AddLock.this,R.string.qingqiuqueshaochanshu,Toast.LENGTH_LONG).show();
				create.dismiss();
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mIntent!=null)
			stopService(mIntent);
		unregisterReceiver(broadcastReceiver);
		myLocation.stopLocation();

	}

	@Override
	public void CallBackLatitudeLongitude(double latitude, double longitude) {
		// Keeps the fix for entries built later, appends a location entry right away, then stops
		// updates.
		this.latitude=latitude;
		this.longitude=longitude;
		Log.i("xml","回调latitude:"+latitude+":longitude:"+longitude);
		list.add(new BasicNameValuePair("device_location", latitude+","+longitude));
		myLocation.stopLocation();
	}



	@Override
	public void LocationFail(String string) {
		// Failure leaves the coordinates at 0, so later entries report "0.0,0.0".
		latitude=0;
		longitude=0;
		myLocation.stopLocation();
	}

	public void AddLock1() {
		// Checked on the main thread before any thread starts; without a network the screen closes
		// without posting.
		boolean flas= JudGmentNetwork.isNetworkAvailable(AddLock.this);
		if(flas){
			// The name is appended last, after the device fields the broadcast added.
			list.add(new BasicNameValuePair("device_name", Lockname));
			new Thread(){
				public void run() {
					NetWorkPost netWorkPost=new NetWorkPost();
					// Result mapping: 1 restarts the service and finishes, 0 sends message 3, 2
					// sends message 2; any other value gives no feedback and leaves the screen as
					// it is.
					int int1=netWorkPost.doPost(list);//1是添加成功；
					if(int1==1)
					{
						Log.i("xml","添加成功latitude:"+latitude+":longitude:"+longitude+"int1"+int1);
						// Tells the service to continue with "value" 2 on the same static intent
						// after the server accepted the device.
						mIntent.putExtra("value", 2);
						startService(mIntent);
						finish();

					}
					else if(int1==0){
						mHandler.sendEmptyMessage(3);

					}
					else if(int1==2){
						mHandler.sendEmptyMessage(2);
					}
				};
			}.start();
		}
		else{
			Toast.makeText(this,R.string.wangluobukeyongbunengtianjia,Toast.LENGTH_LONG).show();
			finish();
		}
	}
	/**
	 * 弹出框
	 */

	public void DialogFail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.faildialog, null);
		builder.setView(v);

		builder.setCancelable(false);
		create1 = builder.create();
		create1.show();
		// Acknowledging closes the dialog and the screen and stops the service directly.
		Button hao=(Button) v.findViewById(R.id.hao);

		hao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create1.dismiss();
				finish();
				if(mIntent!=null)
					stopService(mIntent);

			}
		});
	}
}
