/*
 * Registers a named password for a device on the server. The user enters a name and a password, or
 * generates one, and can pick a validity window in a dialog that writes "start到end" into zongtime.
 * AddPwd reads that text back and splits it into start_date and end_date. Without a window it uses
 * the current time up to "2099-1-1 00:00". It then posts the form from a worker thread. The "err"
 * field of the JSON reply becomes a handler code, which shows the result on the UI thread and
 * closes the screen on success.
 */
package activitypager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.AddLongPwdNetWork;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class AddLongPwd extends Activity implements View.OnClickListener {

	private ImageView addpwdreturn;
	private Button randomnum;
	private EditText pwd;
	private Button wancheng;
	private Button time;
	private String device_id;
	private TextView zongtime; // 总时间
	private EditText pwdname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addlongpwd);
		Intent intent=getIntent();
		device_id = intent.getStringExtra("device_id");
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		addpwdreturn = (ImageView) findViewById(R.id.addpwd_return);
		randomnum = (Button) findViewById(R.id.random);
		pwd = (EditText) findViewById(R.id.pwd);
		wancheng = (Button) findViewById(R.id.wancheng);
		time = (Button) findViewById(R.id.time);
		zongtime = (TextView) findViewById(R.id.zongtime);
		pwdname = (EditText) findViewById(R.id.pwdname);
		addpwdreturn.setOnClickListener(this);
		randomnum.setOnClickListener(this);
		wancheng.setOnClickListener(this);
		time.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addpwd_return:
			finish();
			break;
		case R.id.wancheng:
			// 完成
			AddPwd();
			break;
		case R.id.random:
			// 生成随机数
			int num = randomnum();
			String id = String.valueOf(num);
			while (id.length() < 6) {
				id = id + "0";
			}
			pwd.setText(id);
			break;
		case R.id.time:
			// 选择日期
			GetTime();
			break;
		default:
			break;
		}
	}

	/**
	 * 添加密码
	 */
	private void AddPwd() {
		SharedPreferences sharedPreferences = getSharedPreferences("user",
				MODE_PRIVATE);
		// Missing stored credentials default to "0", not an empty string, so the request is still
		// sent with "0" values.
		String username = sharedPreferences.getString("username", "0");
		String userpassword = sharedPreferences.getString("password", "0");
		final List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("user_password", userpassword));
		list.add(new BasicNameValuePair("device_id", device_id));
		String name = pwdname.getText().toString();
		list.add(new BasicNameValuePair("name", name));
		String password = pwd.getText().toString();
		list.add(new BasicNameValuePair("password", password));
		list.add(new BasicNameValuePair("type", "NORMAL"));
		list.add(new BasicNameValuePair("op_type", "REMOTE"));
		String strTime = zongtime.getText().toString();
		// Only emptiness is checked here; the password's length and characters are not checked
		// before posting.
		if (name.length() > 0 && password.length() > 0) {
			// GetTime calls setText(null) first, which leaves empty text, so a rejected or
			// unpicked window takes the default branch.
			if (!strTime.equals("")) {
				// Relies on zongtime holding GetTime's "start到end" text; split[0] and split[1] are
				// sent exactly as shown, with unpadded fields such as "9:5".
				String[] split = strTime.split("到");
				list.add(new BasicNameValuePair("start_date", split[0]));
				list.add(new BasicNameValuePair("end_date", split[1]));
			} else {
				// 开始时间
				Date dt = new Date();
				Long time = dt.getTime();
				// 设置时间模版
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String format = sdf.format(time);
				list.add(new BasicNameValuePair("start_date", format));
				list.add(new BasicNameValuePair("end_date", "2099-1-1 00:00"));
			}
			new Thread() {
				public void run() {
					// Runs on the worker thread; a null reply is treated as no response and mapped
					// to code 3.
					String doPost = AddLongPwdNetWork.doPost(list,
							"https://www.smartlock.example/api/add_pwd");
					Log.i("xml", "毫秒数转化后的时间为split[0]" + doPost);
					if (doPost != null) {
						try {
							JSONObject json = new JSONObject(doPost);
							// getInt throws JSONException when "err" is missing or not numeric;
							// the catch reports that as code 2, the same as any nonzero err.
							int err = json.getInt("err");
							if (err == 0) {
								mHandler.sendEmptyMessage(1);// 添加成功
							} else {
								mHandler.sendEmptyMessage(2);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(2);
						}
					} else {
						mHandler.sendEmptyMessage(3);
					}

				}
			}.start();
		} else {
			Toast.makeText(this, R.string.yonghuminghuozhemimabuzhengque,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 弹出框
	 */
	private void GetTime() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(
				R.layout.longpwdtimedailog, null);
		builder.setView(v);
		builder.setCancelable(false);
		final AlertDialog create = builder.create();
		create.show();
		final DatePicker start_DatePicker = (DatePicker) v
				.findViewById(R.id.start_DatePicker);
		final TimePicker start_TimePicker = (TimePicker) v
				.findViewById(R.id.start_TimePicker);
		// In 24-hour view getCurrentHour returns 0–23, so no AM/PM conversion is needed.
		start_TimePicker.setIs24HourView(true);
		final DatePicker end_DatePicker = (DatePicker) v
				.findViewById(R.id.end_DatePicker);
		final TimePicker end_TimePicker = (TimePicker) v
				.findViewById(R.id.end_TimePicker);
		end_TimePicker.setIs24HourView(true);
		Button queren = (Button) v.findViewById(R.id.queren);
		Button quxiao = (Button) v.findViewById(R.id.quxiao);
		queren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int StartYear = start_DatePicker.getYear();
				// DatePicker months are zero-based, so March comes back as 2 and is stored as 3.
				int Startmonth = start_DatePicker.getMonth() + 1;
				int StartDayOfMonth = start_DatePicker.getDayOfMonth();
				int StartCurrentHour = start_TimePicker.getCurrentHour();
				int StartCurrentMinute = start_TimePicker.getCurrentMinute();

				int endYear = end_DatePicker.getYear();
				int endmonth = end_DatePicker.getMonth() + 1;
				int endDayOfMonth = end_DatePicker.getDayOfMonth();
				int endCurrentHour = end_TimePicker.getCurrentHour();
				int endCurrentMinute = end_TimePicker.getCurrentMinute();
				// 设置时间模版
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Fields are not zero-padded, so 9:05 becomes "9:5:00"; SimpleDateFormat still
				// parses single-digit fields between separators.
				String start = StartYear + "-" + Startmonth + "-"
						+ StartDayOfMonth + " " + StartCurrentHour + ":"
						+ StartCurrentMinute + ":00";
				String end = endYear + "-" + endmonth + "-" + endDayOfMonth
						+ " " + endCurrentHour + ":" + endCurrentMinute + ":00";
				try {
					long timeStart = sdf.parse(start).getTime();
					long timeEnd = sdf.parse(end).getTime();
					// Clearing before validating means a rejected range leaves zongtime empty and
					// the toggle showing switch_on.
					zongtime.setText(null);
					time.setBackgroundResource(R.drawable.switch_on);
					// The end must be strictly after the start; equal times give 0 and are
					// rejected.
					if (timeEnd - timeStart > 0) {
						zongtime.setText(StartYear + "-" + Startmonth + "-"
								+ StartDayOfMonth + " " + StartCurrentHour
								+ ":" + StartCurrentMinute + "到" + endYear
								+ "-" + endmonth + "-" + endDayOfMonth + " "
								+ endCurrentHour + ":" + endCurrentMinute);
						time.setBackgroundResource(R.drawable.switch_off);
					} else {
						Toast.makeText(AddLongPwd.this,
								R.string.xuanzheshijianbuzhengque,
								Toast.LENGTH_LONG).show();
					}
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				// Reached after a ParseException too, so the dialog always closes on confirm.
				create.dismiss();
			}
		});
		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create.dismiss();
			}
		});
	}

	/**
	 * Code 1 shows success and finishes, 2 reports failure, 3 reports that no reply came; only
	 * code 1 closes the screen.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) // 添加成功
			{
				Toast.makeText(AddLongPwd.this, R.string.tianjiachenggong,
						Toast.LENGTH_LONG).show();
				finish();
			} else if (msg.what == 2) {
				Toast.makeText(AddLongPwd.this, R.string.tianjiashibai,
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 3) {
				Toast.makeText(AddLongPwd.this,
						R.string.tianjiashibaishijiabuzhengque,
						Toast.LENGTH_LONG).show();
			}
		};
	};

	/**
	 * Draws 100 distinct values from 0..999999, redrawing whenever the set already holds one, and
	 * returns the last value drawn; the earlier draws are not used.
	 */
	public int randomnum() {
		SecureRandom random = new SecureRandom();
		Set<Integer> m = new HashSet<Integer>();
		int x = 0;
		for (int i = 0; i < 100; i++) {
			while (true) {
				int a = random.nextInt(1000000);
				if (!m.contains(a)) { // 进行过滤抽查
					m.add(a);
					x = a;
					break;
				}
			}
		}
		return x;
	}
}
