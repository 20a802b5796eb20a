/*
 * Shows one lock device's details and sends the user to its feature screens. onCreate binds the
 * views, then reads the device id and name from the launching intent, hides rows according to
 * saved preferences and picks the lock image. When a stored type code other than 201 is found,
 * onStart fetches gateway data on a background thread. That thread, like the rename and delete
 * threads, posts its result to mHandler, which updates the views on the main thread by message
 * code. The gateway values filled in there are later passed to the gateway and remote-password
 * screens.
 */
package activitypager;

import analyze.GatewayAnalyze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.List;

import network.DeviceDelete;
import network.GatewayInfo;
import network.Update_devicename;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import until.JudGmentNetwork;

 @SuppressLint("HandlerLeak")
public class DeviceDetails extends Activity implements OnClickListener {

	private ImageView setimager ;
	private ImageView end;
	private TextView Device_name, Gatewaynum;
	private TextView Device_id, changyongmimatishi;
	private LinearLayout deviced_nicname,lin_Notification,lin_lock_manager,lin_locKCommonPasswordManager,yuanchengmimaguangli,Zeropassword,lin_wangguan,gujianshengji,Longopen,shebeiid;
	private Button delete_device;
	/**
	 * Gatewayid, bridgeNum and millis stay null until mHandler handles message 3; the gateway row
	 * forwards whatever they hold at click time.
	 */
	private String device_name, device_id, bridgeNum, Gatewayid,millis;
	   /**
	    * Set to true only by Testing, when a type code is stored and is not 201; onStart reads it
	    * to decide whether to request gateway data.
	    */
	   private boolean gatewayinfo = false;
	   private TextView yuanchengmimatextview,lockzhuangti;
	   /**
	    * Type code parsed by SetImager from the "typecode" preferences; it stays 0 when none is
	    * stored, so the password screens then receive "0" as Equipmenttype.
	    */
	   private int code;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicedetails);
		// init must run first because IntentValue, Testing and SetImager all write into the views
		// it binds.
		init();
		IntentValue();
	}

	private void IntentValue() {
		Intent i = getIntent();
		device_id = i.getStringExtra("device_id");
		device_name = i.getStringExtra("device_name");
		Device_name.setText(device_name);
		Device_id.setText(device_id);
		// Testing runs inside onCreate, before the first onStart, so the gatewayinfo flag it may
		// set is already in place when onStart checks it.
		Testing();
		SetImager();
	}
	
	private void SetImager(){
	SharedPreferences Preferencestypecode = getSharedPreferences("typecode", MODE_PRIVATE);

		
		// Keyed by device id; a missing entry leaves both the layout's default image and the code
		// field unchanged.
		String code = Preferencestypecode.getString(device_id, null);
		
		if(code!=null){
			
			 this.code=Integer.parseInt(code);
			Log.i("xml", "code:"+this.code);
			
			// A stored "201" selects the lockmenjin image; any other number, for example "100",
			// selects the plain lock image.
			if (this.code==201){
				setimager.setImageResource(R.drawable.lockmenjin);//门禁
				   
				}else{
					setimager.setImageResource(R.drawable.lock);//普通锁
				}	
		}
		
		
	}
	private void init() {
		setimager = (ImageView) findViewById(R.id.setimager);
		end = (ImageView) findViewById(R.id.MyDevice_return);
		Device_name = (TextView) findViewById(R.id.Device_name);
		Gatewaynum = (TextView) findViewById(R.id.Gatewaynum);

		Device_id = (TextView) findViewById(R.id.device_id);
		
		changyongmimatishi = (TextView)findViewById(R.id.changyongmimatishi);
		deviced_nicname = (LinearLayout) findViewById(R.id.deviced_nicname);
		lin_Notification = (LinearLayout) findViewById(R.id.lin_Notification);
		lin_lock_manager=(LinearLayout) findViewById(R.id.lin_lock_manager);
		lin_locKCommonPasswordManager=(LinearLayout) findViewById(R.id.lin_locKCommonPasswordManager);
		yuanchengmimaguangli=(LinearLayout) findViewById(R.id.yuanchengmimaguangli);
		Zeropassword=(LinearLayout) findViewById(R.id.Zeropassword);
		lin_wangguan=(LinearLayout) findViewById(R.id.lin_wangguan);
		 gujianshengji=(LinearLayout) findViewById(R.id.gujianshengji);
		 Longopen=(LinearLayout) findViewById(R.id.Longopen);
		 shebeiid=(LinearLayout)findViewById(R.id.shebeiid);
		
		 delete_device = (Button) findViewById(R.id.delete_device);
		yuanchengmimatextview=(TextView) findViewById(R.id.yuanchengmimatextview);
		lockzhuangti=(TextView) findViewById(R.id.lockzhuangti);
		
		end.setOnClickListener(this);
		Device_name.setOnClickListener(this);
		Device_id.setOnClickListener(this);
		deviced_nicname.setOnClickListener(this);
		lin_Notification.setOnClickListener(this);
		lin_lock_manager.setOnClickListener(this);
		lin_locKCommonPasswordManager.setOnClickListener(this);
		Zeropassword.setOnClickListener(this);
		Longopen.setOnClickListener(this);
		delete_device.setOnClickListener(this);
		lin_wangguan.setOnClickListener(this);
		 yuanchengmimaguangli.setOnClickListener(this);
		 gujianshengji.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.MyDevice_return:// 返回
			finish();
			break;

		case R.id.deviced_nicname:
			Dialog();
			break;

		case R.id.lin_wangguan:
			Intent intent = new Intent(DeviceDetails.this,Gateway.class); 
			intent.putExtra("device_id", device_id);
			intent.putExtra("Gatewayid", Gatewayid);
				intent.putExtra("bridgeNum", bridgeNum);
				intent.putExtra("millis", millis);				
			startActivity(intent);
			
			break;

		case R.id.lin_Notification:// 开锁提醒
			Intent intent1 = new Intent(DeviceDetails.this,NotificationCore.class);
			intent1.putExtra("device_id", device_id);
			startActivity(intent1);
			break;

		case R.id.lin_lock_manager:// 蓝牙管理
			Intent intent2 = new Intent(DeviceDetails.this,BluetoothLockManager.class);
			intent2.putExtra("device_id", device_id);
			startActivity(intent2);
			break;

		case R.id.lin_locKCommonPasswordManager:
			Intent intent4 = new Intent(DeviceDetails.this,CommonPasswordManager.class); // 蓝牙管理密码的页面
			intent4.putExtra("Equipmenttype", code+"");
			intent4.putExtra("device_id", device_id);
			startActivity(intent4);
			break;

		case R.id.Zeropassword:// 临时密码
			Intent intent6 = new Intent(DeviceDetails.this,TemporaryPassword.class); // 临时密码的页面
			intent6.putExtra("Equipmenttype", code+"");
			intent6.putExtra("device_id", device_id);
			startActivity(intent6);
			break;

			
		case R.id.yuanchengmimaguangli:// 远程密码管理
			// bridgeNum is set only after a gateway reply has been handled, so before that, or for
			// devices that never fetch, this tap does nothing.
			if (bridgeNum != null) {
				Intent intent5 = new Intent(DeviceDetails.this,RemotePwd.class); // 远程密码的页面
				intent5.putExtra("device_id", device_id);
				intent5.putExtra("Gatewayid", Gatewayid);
				startActivity(intent5);
			}
			break;
			
		case R.id.Longopen://门锁长开
			
			Dialog1();
			break;
		case R.id.gujianshengji:
			Toast.makeText(DeviceDetails.this, R.string.zhanshiweikaifangqingdengdai, Toast.LENGTH_LONG).show();
			break;
		case R.id.delete_device://删除设备
			
			Dialog2();
			break;
		default:
			break;
		}
	}
	/**
	 * Runs on the main thread and applies results posted by worker threads: 0 means the rename
	 * succeeded and carries the new name in obj, 1 means the delete succeeded, 2 means the delete
	 * failed, and 3 carries gateway data as a comma-separated string.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				Device_name.setText(msg.obj.toString());
				Toast.makeText(DeviceDetails.this, R.string.xiugaimingzichenggong, Toast.LENGTH_LONG).show();
			}
				else if(msg.what==1){//删除设备成功
				
				//清除保存在手机的设备ID号
				SharedPreferences sp = getSharedPreferences("value",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Clears every entry of the "value" preferences, not only this device's, before
				// the screen closes.
				editor.clear();
				editor.commit();
				finish();
				Toast.makeText(DeviceDetails.this, R.string.shanchushebeichenggong, Toast.LENGTH_LONG).show();
			}else if(msg.what==2){
				
				Toast.makeText(DeviceDetails.this, R.string.shanchushebeishibai, Toast.LENGTH_LONG).show();
			}else if(msg.what==3){
				
				
				// Fields are read by position as gateway id, bridge number, millis and online
				// flag; for example "g1,b2,123,true" sets Gatewayid to g1, bridgeNum to b2 and
				// millis to 123, and marks the device online.
				String s[]=((String) msg.obj).split(",");
				Gatewayid = s[0];
				bridgeNum =s [1];
				millis =s[2];
				
				// Boolean.parseBoolean is true only for "true" in any letter case, so any other
				// value shows the device as offline; the bridge label below gets the online suffix
				// either way.
				boolean b=Boolean.parseBoolean(s[3]) ;
				if(b){
					 Device_name.setText(device_name+getString(R.string.zaixian));
				}else{
					
					Device_name.setText(device_name+getString(R.string.lixian));	
				}

				//远程设置密码帮助提示
				Gatewaynum.setText(bridgeNum+getString(R.string.zaixian));
				yuanchengmimatextview.setTextColor(Color.BLACK);
				
			}

		}
	};

	/**
	 * Shows a rename dialog that the back key cannot close. Confirming posts the stored
	 * credentials, the device id and the new name on a background thread, and only a status of 1
	 * reaches mHandler, as message 0.
	 */
	public void Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDetails.this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.modifyname, null);
		builder.setView(view);
		builder.setCancelable(false);// 返回按钮不能用
		final AlertDialog create = builder.create();
		create.show();
		final EditText name = (EditText) view.findViewById(R.id.modify_new_name);
		Button queren = (Button) view.findViewById(R.id.queren);
		Button quxiao = (Button) view.findViewById(R.id.quxiao);
		queren.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// This local hides the field of the same name, so the field keeps the name from
				// the launching intent, and later gateway messages still append their suffix to
				// that name.
				final String device_name = name.getText().toString();
				SharedPreferences sp = getSharedPreferences("user",
						MODE_PRIVATE);
				// Stored credentials default to "0" when absent, and the request is still sent.
				String username = sp.getString("username", "0");
				String pwd = sp.getString("password", "0");
				
				// An empty name sends no request; a toast appears and the dialog stays open.
				if (device_name.length() > 0) {
					final List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("username", username));
					list.add(new BasicNameValuePair("password", pwd));
					list.add(new BasicNameValuePair("device_id", device_id));
					list.add(new BasicNameValuePair("device_name", device_name));
					new Thread() {
						@Override
						public void run() {
							super.run();
							String data = null;
							data = Update_devicename.doPost(list);
							try {
								JSONObject jsonobject = new JSONObject(data);
								int status = Integer.parseInt(jsonobject
										.getString("status"));
								// The dialog closes for any status that parses; a status other
								// than 1 closes it with no message to the user.
								create.dismiss();
								if (status == 1) {

									// 修改成功
									Message msg = new Message();
									msg.what = 0;
									msg.obj = device_name;
									mHandler.sendMessage(msg);
								
								}

							} catch (JSONException e) {

								// When the reply is not valid JSON, nothing is posted and the
								// dialog stays open.
								e.printStackTrace();
							}
						}
					}.start();
				} else {
					Toast.makeText(DeviceDetails.this, R.string.mingzibunengweikong, Toast.LENGTH_LONG).show();
				}

			}
		});
		quxiao.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				create.dismiss();
			}
		});
		
	}
	
	/**
	 * Offers to open the long-open or long-closed screen for this device; the two buttons differ
	 * only in the mode extra v (0 for open, 1 for closed) and the title extra t.
	 */
	public void Dialog1() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDetails.this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.longopendailog, null);
		builder.setView(view);
		builder.setCancelable(false);// 返回按钮不能用
		final AlertDialog create = builder.create();
		create.show();
		Button kaiqi = (Button) view.findViewById(R.id.kaiqi);
		Button quxiao = (Button) view.findViewById(R.id.quxiao);
		Button guanbi = (Button) view.findViewById(R.id.guanbi);
		kaiqi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent=new Intent(DeviceDetails.this, LongOpenNormallyClosed.class);
				intent.putExtra("v", 0);//开启长开界面
				intent.putExtra("t", "门锁长开");
				intent.putExtra("device_id", device_id);//发送设备ID号
				startActivity(intent);
				create.dismiss();
			}
		});
		
		guanbi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent=new Intent(DeviceDetails.this, LongOpenNormallyClosed.class);
				intent.putExtra("v", 1);//开启长闭界面
				intent.putExtra("t", "门锁长闭");
				intent.putExtra("device_id", device_id);//发送设备ID号
				startActivity(intent);
				create.dismiss();
			}
		});
		quxiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				create.dismiss();
			}
		});
	}
	/**
	 * Confirms device deletion. Confirming posts the stored credentials and the device id on a
	 * background thread and reports the outcome to mHandler as message 1 or 2.
	 */
	public void Dialog2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDetails.this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.delete_devicedailog, null);
		builder.setView(view);
		builder.setCancelable(false);// 返回按钮不能用
		final AlertDialog create = builder.create();
		create.show();
		final ProgressBar progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
		Button shanchu = (Button) view.findViewById(R.id.shanchu);
		Button quxiao = (Button) view.findViewById(R.id.quxiao);
		final TextView tv=(TextView) view.findViewById(R.id.tv);
		final LinearLayout lin=(LinearLayout) view.findViewById(R.id.lin);
		
		shanchu.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Replaces the button row with the progress bar and its text, so the buttons are
				// hidden while the request runs.
				lin.setVisibility(View.GONE);
				progressBar1.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);
				
				SharedPreferences sp = getSharedPreferences("user",
						MODE_PRIVATE);
				String name = sp.getString("username", "");
				String pwd = sp.getString("password", "");
				Log.i("xml","name:"+name);
				final List<NameValuePair>	list=new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("username",name));
				list.add(new BasicNameValuePair("password", pwd));
				list.add(new BasicNameValuePair("device_id", device_id));
				new Thread() {
					@Override
					public void run() {

						String data = null;
						data = DeviceDelete.doPost(list);
						try {
							JSONObject dataJson = new JSONObject(data);
							int status = dataJson.getInt("status");
							// Status 1 maps to message 1 and status 0 to message 2; any other
							// status sends no message but still closes the dialog.
							if (status == 1) {//删除成功
								
								mHandler.sendEmptyMessage(1);
								
								
							} else if (status == 0) {
								
								mHandler.sendEmptyMessage(2);
							}
							create.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that cannot be parsed is reported as a failed delete.
							mHandler.sendEmptyMessage(2);
							create.dismiss();
						}

					}
				}.start();
			}
		});
		
		quxiao.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				create.dismiss();
			}
		});
	
	}
	
	 /**
	 * 判断是否是长开设备（如果是长开设备，隐藏功能）
	 */
	public void Testing(){
		 // Looks up the "time" preference under the device id joined to the username, e.g. device
		 // "D1" and user "u" give key "D1u". The value "anytime" hides nearly every row. Any other
		 // value, including the default "1", falls through to the type-code check.
		 SharedPreferences sp1 = getSharedPreferences("time", MODE_PRIVATE);
		 
		 SharedPreferences spuser= getSharedPreferences("user", MODE_PRIVATE);
			String userName=spuser.getString("username", "");
			
			 String key=device_id+userName;
		 String a=sp1.getString(key, "1");
		
		if (a.equals("anytime")) {
			
			lin_Notification.setVisibility(View.GONE);
			lin_lock_manager.setVisibility(View.GONE);
			lin_locKCommonPasswordManager.setVisibility(View.GONE);
			Zeropassword.setVisibility(View.GONE);
			lin_wangguan.setVisibility(View.GONE);
			changyongmimatishi.setVisibility(View.GONE);
			yuanchengmimaguangli.setVisibility(View.GONE);
			gujianshengji.setVisibility(View.GONE);
			 
			 shebeiid.setVisibility(View.GONE);
			
			 // Width wraps the content, the height is 120 pixels and the top margin is 50 pixels,
			 // which places the long-open row under the remaining header.
			 LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 120);
			 lp.setMargins(0, 50, 0, 0);
			 Longopen.setLayoutParams(lp);
			
			
		} else {
			
		SharedPreferences Preferencestypecode = getSharedPreferences("typecode", MODE_PRIVATE);

		
		String code = Preferencestypecode.getString(device_id, null);
		
		if(code!=null){
			
			int code1=Integer.parseInt(code);
			Log.i("xml", "code:"+code1);
			
			// Code 201 hides the password, gateway and long-open rows and clears the status text.
			// Gateway data is never fetched for it.
			if (code1==201){
				
				lin_locKCommonPasswordManager.setVisibility(View.GONE);
				Zeropassword.setVisibility(View.GONE);
				lin_wangguan.setVisibility(View.GONE);
				changyongmimatishi.setVisibility(View.GONE);
				yuanchengmimaguangli.setVisibility(View.GONE);
				Longopen.setVisibility(View.GONE);
				lockzhuangti.setText("");
				
				
				}else{
					
					// Any other stored code turns on the gateway fetch in onStart; with no stored
					// code the flag stays false and no row is hidden.
					gatewayinfo = true;
				}	
		}
			

		}
	}

	/**
	 * Checks connectivity first and shows a toast when there is none; otherwise the request and
	 * its parsing run off the main thread.
	 */
	public void GetGateway() {
		SharedPreferences spuser = getSharedPreferences("user", MODE_PRIVATE);
		final String name = spuser.getString("username", "");
		final String pwd = spuser.getString("password", "");
		//判断网络
		boolean networkAvailable = JudGmentNetwork.isNetworkAvailable(this);
		 if (networkAvailable) {
		 if (name != null && pwd != null) {
			 
			new Thread() {
				@Override
				public void run() {

					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("username", name));
					list.add(new BasicNameValuePair("password", pwd));
					list.add(new BasicNameValuePair("device_id", device_id));
					// Any exception while parsing the reply is swallowed and leaves Analyze null.
					String jsonResult = GatewayInfo.doPost(list,"https://www.lockvendor.example/get_deviceInfo");
					String Analyze = null;
					try {
						Analyze = GatewayAnalyze.AnalyzeData(jsonResult);
					} catch (Exception e) {
					}

					// A null result posts nothing, so the gateway fields and labels keep their
					// previous values.
					if (Analyze != null) {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = Analyze;
						mHandler.sendMessage(msg);

					} 
				}
			}.start();

		} 
		 }else{
			 
			 Toast.makeText(this, R.string.wangluobukeyong, Toast.LENGTH_LONG).show(); 
			 
		 }
	}
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible, so gateway data is fetched again on
		// every return to this screen while the flag is set.
		if (gatewayinfo) {
			GetGateway();
		}
	}
}
