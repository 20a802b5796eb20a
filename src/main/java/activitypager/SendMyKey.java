/*
 * Lets the user assemble and send a key: the screen gathers a device (from SelectDevice),
 * recipients (typed in or returned by MailList), optional start and expiry times and an admin or
 * anytime key type into one shared name–value list, then posts that list on a background thread.
 * The list starts with the stored username and password, and every later field goes through put,
 * so a name added that way is never present twice. GetName picks the single- or multi-recipient
 * URL, and NetWork adds key_type, shows the progress dialog held in create and starts the post.
 * mhandler reports the outcome on the UI thread and closes the screen when a message comes back.
 */
package activitypager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.List;

import network.SendKey;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import until.JudGmentNetwork;

@SuppressLint("HandlerLeak")
public class SendMyKey extends Activity implements OnClickListener {
	private ImageView SetImager,mainmykey_return;
	private LinearLayout mainmykey_sname_liner, mainmykey_hair_lin, mainmykey_date,mainmykey_enddate;
	private Button mainmykey_Button, mainkey_send;
	private TextView send_name,startdate,end_date, xuyinchang,mainmykey_sname;
	/**
	 * 0 means the switch shows switch_on and key_type is "anytime"; 1 means admin.
	 */
	private int setBackgroundcount = 0;
	/**
	 * user holds the comma-separated recipient accounts that are sent; username holds the matching
	 * display names, built in parallel.
	 */
	private String device_name, device_id, key_type = "anytime", user="",username="";
	/**
	 * Request parameters shared by every post from this screen; init seeds them with the stored
	 * credentials.
	 */
	private List<NameValuePair> list;
	/**
	 * Set while a contact-list result is merged, so that only the first appended contact gets a
	 * separating comma.
	 */
	private int count=0;
	/**
	 * Progress dialog from SendKeyDailog that mhandler dismisses; the dialogs in the other methods
	 * are locals that shadow this name.
	 */
	private AlertDialog create;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sendmykey);
		init();		
	}

	private void init() {
		list = new ArrayList<NameValuePair>();
		// Credentials default to "0" when absent and are added directly rather than through put,
		// so they lead every request.
		SharedPreferences preferences = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// This local shadows the username field, which stays "" here.
		String username = preferences.getString("username", "0");
		String pwd = preferences.getString("password", "0");
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("password", pwd));
		SetImager = (ImageView) findViewById(R.id.SetImager);
		mainmykey_return = (ImageView) findViewById(R.id.mainmykey_return);
		mainmykey_sname_liner = (LinearLayout) findViewById(R.id.mainmykey_sname_liner);
		mainmykey_hair_lin = (LinearLayout) findViewById(R.id.mainmykey_hair_lin);
		mainmykey_Button = (Button) findViewById(R.id.mainmykey_Button);
		mainkey_send = (Button) findViewById(R.id.mainkey_send);
		mainmykey_date = (LinearLayout) findViewById(R.id.mainmykey_date);
		mainmykey_enddate = (LinearLayout) findViewById(R.id.mainmykey_enddate);
		startdate = (TextView) findViewById(R.id.start_date);
		end_date = (TextView) findViewById(R.id.end_date);
		mainmykey_sname = (TextView) findViewById(R.id.mainmykey_sname);
		send_name = (TextView) findViewById(R.id.send_name);
		xuyinchang = (TextView) findViewById(R.id.xuyinchang);
		mainmykey_return.setOnClickListener(this);
		mainmykey_sname_liner.setOnClickListener(this);
		mainmykey_hair_lin.setOnClickListener(this);
		mainmykey_Button.setOnClickListener(this);
		mainkey_send.setOnClickListener(this);
		mainmykey_date.setOnClickListener(this);
		mainmykey_enddate.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.mainmykey_return:
			finish();
			break;
		case R.id.mainmykey_sname_liner:
			// Request code 0; onActivityResult accepts only result code 1 for it.
			intent = new Intent(this, SelectDevice.class);
			this.startActivityForResult(intent, 0);
			break;
		case R.id.mainmykey_hair_lin: // 发送给
			SendNameDailog();
			break;
		case R.id.mainmykey_Button: // 是否是管理员
			// First press switches to admin and opens PromptDailog, which can clear the times or
			// revert the switch; the next press returns to anytime.
			if (setBackgroundcount == 0) {
				setBackgroundcount = 1;
				mainmykey_Button.setBackgroundResource(R.drawable.switch_off);
				key_type = "admin";
				PromptDailog();
			} else {
				mainmykey_Button.setBackgroundResource(R.drawable.switch_on);
				setBackgroundcount = 0;
				key_type = "anytime";
			}
			break;
		case R.id.mainmykey_date: // 开始时间
			StartDateTimePicker("开始日期");
			break;
		case R.id.mainmykey_enddate: //结束时间
			StartDateTimePicker("结束日期");
			break;
		case R.id.mainkey_send: //发送
			GetName();
			break;
		}
	}

	/**
	 * Splits user on commas to choose the endpoint. Two or more pieces are rejoined without empty
	 * pieces and spaces, e.g. "111,,222 " gives "111,222", and sent as contacts to send_keys; one
	 * piece goes as contact to send_key. String.split drops trailing empty pieces, so "111,"
	 * counts as one recipient.
	 */
	public  void GetName(){
		String[] split = user.split(",");
		if(split.length>1){
			String numname="";
			for(String name : split){
				if(name.equals("")){
					Log.i("xml", " 有空的");					
				}else{
					if(numname.equals("")){
						numname=name;
					}else{
						numname=numname+","+name;
					}			
				}		
			}
			Log.i("xml", " numname22:"+numname);
			put("contacts", numname.replace(" ", ""));
			NetWork("https://www.keyservice.example/send_keys");
		}	
		if(split.length==1){
			put("contact", split[0]);
			Log.i("xml", " numname11:"+split[0]);
			NetWork("https://www.keyservice.example/send_key");
		}
	}
	/**
	 * Needs a network, a chosen device and a recipient; otherwise it only shows a toast and posts
	 * nothing.
	 */
	public void NetWork(final String url){		
		put("key_type", key_type);
		if (JudGmentNetwork.isNetworkAvailable(this)) {
			if (device_id == null || user.length() == 1 || device_name == null) {
				Toast.makeText(SendMyKey.this, "请选择设备或者发送给的用户..", Toast.LENGTH_LONG).show();
			} else {
				SendKeyDailog();
				new Thread() {
					@Override
					public void run() {
						super.run();						
						// Runs on the worker thread; a null reply is reported as failure (what 1).
						String doPost = SendKey.doPost(list, url);
						Log.i("xml", "doPost:"+doPost);
						if(doPost != null){
							try {
								// A JSON reply supplies msg1 from its "msg" field. A reply that is
								// not JSON falls back to matching two known phrases (sent
								// successfully, or this user already has this key), which are
								// shown as the message; anything else is a failure.
								JSONObject json = new JSONObject(doPost);
								// msg1 is written before sendEmptyMessage, so handleMessage reads
								// the value set for this reply.
								msg1 = json.getString("msg").toString();
								mhandler.sendEmptyMessage(0);
							} catch (JSONException e) {
								e.printStackTrace();
								if(doPost.contains("发送成功")){
									msg1 = "发送成功";
									mhandler.sendEmptyMessage(0);
								}else if(doPost.contains("此用户已经存在这把钥匙")){
									msg1 = "此用户已经存在这把钥匙";
									mhandler.sendEmptyMessage(0);
								}else{
									mhandler.sendEmptyMessage(1);
								}
							}					
						}else{
							mhandler.sendEmptyMessage(1);
						}						
					}
				}.start();
			}
		} else {
			Toast.makeText(SendMyKey.this, "当前网络不可用", Toast.LENGTH_LONG).show();
		}
		
	}
	/** 换掉同名的参数，value 为 null 时只删掉 */
	private void put(String name, String value) {
		// Walks backwards so that removing an entry does not shift the indices still to be
		// visited.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getName().equals(name)) {
				list.remove(i);
			}
		}
		if (value != null) {
			list.add(new BasicNameValuePair(name, value));
		}
	}
	private String msg1;
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it runs on the
	 * main thread; both outcomes dismiss the dialog that SendKeyDailog stored before the thread
	 * started.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				Toast.makeText(SendMyKey.this,msg1,Toast.LENGTH_LONG).show();
				create.dismiss();
				finish();
			}else if(msg.what==1){
				Toast.makeText(SendMyKey.this,"发送失败",Toast.LENGTH_LONG).show();
				create.dismiss();
			}	
		};		
	};
	
	@SuppressLint("InflateParams")
	private void StartDateTimePicker(final String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View inflate = LayoutInflater.from(this).inflate(R.layout.startdatatimepicker, null);
		builder.setView(inflate);
		builder.setCancelable(false);
		final AlertDialog create = builder.create();
		create.show();
		TextView titleView = (TextView) inflate.findViewById(R.id.title);
		titleView.setText(title);
		final DatePicker datepicker = (DatePicker) inflate.findViewById(R.id.datePicker1);
		final TimePicker timePicker=(TimePicker) inflate.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		Button queren=(Button) inflate.findViewById(R.id.queren);
		Button quxiao=(Button) inflate.findViewById(R.id.quxiao);
		queren.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				int Year=datepicker.getYear(); //获取年
				// DatePicker months are zero-based, so 1 is added.
				int month=datepicker.getMonth()+1; //获取月
				int DayOfMonth=datepicker.getDayOfMonth(); //获取日
				int CurrentHour=timePicker.getCurrentHour(); //获取时
				int CurrentMinute=timePicker.getCurrentMinute(); //获取分
				if(title.equals("开始日期")){
					// Numbers are not zero-padded, so minute 5 appears as "5"; the value is
					// appended after a colon to whatever the label already shows.
					startdate.setText(startdate.getText()+":"+Year+"-"+month+"-"+DayOfMonth+" "+CurrentHour+":"+CurrentMinute);
					// put replaces any earlier start_time; seconds are always ":00".
					put("start_time", Year+"-"+month+"-"+DayOfMonth+" "+CurrentHour+":"+CurrentMinute+":00");
				}else if(title.equals("结束日期")){
					end_date.setText(end_date.getText()+":"+Year+"-"+month+"-"+DayOfMonth+" "+CurrentHour+":"+CurrentMinute);
					put("expire_time", Year+"-"+month+"-"+DayOfMonth+" "+CurrentHour+":"+CurrentMinute+":00");
				}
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

	@SuppressLint("InflateParams")
	public void SendNameDailog() { // 发送给谁钥匙
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.sendnamedailog,null);
		builder.setView(view);
		builder.setCancelable(false);
		final AlertDialog create = builder.create();
		create.show();
		Button quxiao = (Button) view.findViewById(R.id.quxiao);
		Button queren = (Button) view.findViewById(R.id.queren);
		TextView maillist = (TextView) view.findViewById(R.id.maillist);
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		// Request code 17; the contacts come back in onActivityResult with result code 18.
		maillist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SendMyKey.this, MailList.class);
				startActivityForResult(intent, 17);
				create.dismiss();
			}
		});
		queren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If user already holds more than 5 characters, the typed entry is appended after
				// a comma; otherwise it replaces user and username.
				if(user.length()>5){
					user=user+","+editText.getText().toString();
					username=username+","+editText.getText().toString();
				}else{
					user =editText.getText().toString();
					username=user;
				}						
				// Only a combined user longer than 6 characters closes the dialog; otherwise a
				// toast appears and the dialog stays open, with user already updated.
				if(user.length()>6){
					Log.i("xml", "user:"+user);  	
					send_name.setText(username);
					xuyinchang.setVisibility(android.view.View.GONE);
					create.dismiss();
				}else{
					Toast.makeText(SendMyKey.this, R.string.fasongzhanghaobuzhengque, Toast.LENGTH_LONG).show();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Device picked in SelectDevice: a device_id containing "Slock" selects one of two lock
		// icons, and both values go into the request list.
		if (requestCode == 0 && resultCode == 1) {
			device_name = intent.getStringExtra("device_name");
			device_id = intent.getStringExtra("device_id");
			if(device_id.contains("Slock")){
				SetImager.setImageResource(R.drawable.lockmenjin);
			}else{
				SetImager.setImageResource(R.drawable.lock);
			}
			mainmykey_sname.setText(device_name);
			put("device_id", device_id);
			put("device_name", device_name);
		} else if (requestCode == 17 && resultCode == 18) {
			// The contacts arrive as a JSON array string under "list" with spaces stripped; each
			// element's phoneNumber is appended to user and its phoneName to username.
			String jsonstring = intent.getStringExtra("list").replace(" ", "");
			try {
				JSONArray JsonArray = new JSONArray(jsonstring);
				count=0;
				for(int i=0; i<JsonArray.length(); i++){
					JSONObject json = JsonArray.getJSONObject(i);
					// With user "1234567" and contacts "111" and "222", count adds the comma only
					// before the first, giving "1234567,111,222".
					if(user.length()>5 && count==0){
						user=user+","+json.getString("phoneNumber");
						username=username+","+json.getString("phoneName");
						count=1;
					}else{
						user=user+json.getString("phoneNumber");
						username=username+json.getString("phoneName");
					}	
					if(i<JsonArray.length()-1){
						user=user+",";
						username=username+",";
					}					
				}
				Log.i("xml", "user："+user);
				// Shows the names separated by spaces instead of commas.
				send_name.setText(username.replace(",", " "));
				xuyinchang.setVisibility(android.view.View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}	
	}	

	@SuppressLint("InflateParams")
	public void SendKeyDailog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.sendkeydaliog, null);
		builder.setView(view);
		builder.setCancelable(false);
		create = builder.create();
		create.show();
	}
	
	@SuppressLint("InflateParams")
	public void PromptDailog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.promptdailog, null);
		builder.setView(view);
		builder.setCancelable(false);
		final AlertDialog create = builder.create();
		create.show();
		Button queren = (Button) view.findViewById(R.id.querenprom);
		Button quxiao = (Button) view.findViewById(R.id.quxiaoprom);
		queren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				create.dismiss();
				startdate.setText(R.string.date);
				end_date.setText(R.string.enddate);
				put("start_time", null);
				put("expire_time", null);
			}
		});
		quxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainmykey_Button.setBackgroundResource(R.drawable.switch_on);
				setBackgroundcount = 0;
				key_type = "anytime";				
				create.dismiss();
			}
		});
	}
}
