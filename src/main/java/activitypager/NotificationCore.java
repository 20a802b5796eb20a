/*
 * Shows the notification records for one device. On creation it opens a non-cancelable loading
 * dialog and posts the stored username and password on a background thread. It keeps only the
 * records whose device id matches the "device_id" extra and hands them to the UI thread through
 * mhHandler. Pulling the list down calls onReflash, which repeats the same request. Each handler
 * branch ends the list's refresh state and dismisses the dialog.
 */
package activitypager;

import adapter.NotifitionCoreAdapter;

import analyze.NotiFicationCoreAnalyze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import entity.NotificationCoreEntity;

import java.util.ArrayList;
import java.util.List;

import network.Getallrecords_Notification;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pulltorefreshlistview.MyListView;

import until.JudGmentNetwork;

@SuppressLint("HandlerLeak")
public class NotificationCore extends Activity implements View.OnClickListener,
		MyListView.IReflashListener {
	private ImageView MyNotification_return;
	private MyListView MyListView;
	private AlertDialog create;
	/**
	 * Runs on the main thread: what 0 carries the filtered list, while what 1 means the server
	 * answered with a nonzero err or with text that is not valid JSON.
	 */
	Handler mhHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				List<NotificationCoreEntity> listdata = (List<NotificationCoreEntity>) msg.obj;
				// An empty filtered list leaves the previous adapter in place and only shows a
				// toast.
				if (!listdata.isEmpty()) {
					NotifitionCoreAdapter adapter = new NotifitionCoreAdapter(
							NotificationCore.this, listdata);
					MyListView.setAdapter(adapter);
				} else {
					Toast.makeText(NotificationCore.this, R.string.dangqianshebeimeiyoujilu,
							Toast.LENGTH_LONG).show();
				}
				MyListView.reflashComplete();
				// Dialog() is called only from init, so a pull-to-refresh dismisses the same,
				// already dismissed dialog object again.
				create.dismiss();
			} else if (msg.what == 1) {
				Toast.makeText(NotificationCore.this, R.string.wangluofangwenshibai, Toast.LENGTH_LONG)
						.show();
				MyListView.reflashComplete();
				create.dismiss();
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificationcore);
		init();
	}

	private void init() {
		MyNotification_return = (ImageView) findViewById(R.id.MyNotification_return);
		MyListView = (MyListView) findViewById(R.id.MyListView);
		MyListView.setInterface(this);
		MyNotification_return.setOnClickListener(this);
		Dialog();
		NetWork();
	}

	private void NetWork() {
		SharedPreferences sp = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// Without stored credentials the request is still sent, with "0" for both values.
		final String username = sp.getString("username", "0");
		final String pwd = sp.getString("password", "0");
		final List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("password", pwd));
		// The device id is read again on every call; records for other devices are dropped in the
		// loop below.
		final String device_id = getIntent().getStringExtra("device_id");
		boolean isNetworkAvailable = JudGmentNetwork
				.isNetworkAvailable(NotificationCore.this);
		if (isNetworkAvailable == true) {
			new Thread() {
				public void run() {
					String doPost = Getallrecords_Notification.doPost(list);
					try {
						JSONObject js = new JSONObject(doPost);
						int err = js.getInt("err");
						if (err == 0) {
							List<NotificationCoreEntity> list2 = NotiFicationCoreAnalyze
									.AnalyzeData(doPost);
							List<NotificationCoreEntity> list3 = new ArrayList<NotificationCoreEntity>();
							for (NotificationCoreEntity mo : list2) {
								if (mo.getDevice_id().equals(device_id)) {
									list3.add(mo);
								}
							}
							Message msg = new Message();
							msg.what = 0;
							msg.obj = list3;
							// The list travels in msg.obj, so the worker thread never touches the
							// views itself.
							mhHandler.sendMessage(msg);
						} else {
							mhHandler.sendEmptyMessage(1);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						mhHandler.sendEmptyMessage(1);
					}
				}
			}.start();

		} else {
			// Offline, no thread is started, so the dialog has to be dismissed here rather than in
			// the handler.
			Toast.makeText(this, R.string.dangqianwangluobukeyong, Toast.LENGTH_LONG).show();
			create.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.MyNotification_return:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the loading dialog from its own layout and keeps it in create, so the handler and the
	 * offline branch can dismiss it.
	 */
	public void Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View inflate = LayoutInflater.from(this).inflate(
				R.layout.notificationcoredialog, null);
		builder.setView(inflate);
		builder.setCancelable(false);
		create = builder.create();
		create.show();
	}

	@Override
	public void onReflash() {
		NetWork();
	}

}
