/*
 * Shows the lock keys saved for one device and lets the user delete one. Entries come from a JSON
 * array saved under "list" in the "value" preferences and are filtered by the device_id passed in
 * the Intent. Each onStart and each pull-to-refresh sends an "OpenLock" broadcast. The UpData
 * callback registered with SyncJsonAnalyze then posts to the handler, which reloads the list on
 * the main thread. Deleting posts the user's saved credentials and the chosen entry to a server on
 * a worker thread, reports the result through the handler and requests a refresh.
 */
package activitypager;

import adapter.BluetoothLockAdapter;

import analyze.SyncJsonAnalyze;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.GatewayInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pulltorefreshlistview.MyListView;

import until.JudGmentNetwork;

/**
 * 门锁界面manager
 */
@SuppressLint("HandlerLeak")
@SuppressWarnings("unchecked")
public class BluetoothLockManager extends Activity implements View.OnClickListener, MyListView.IReflashListener , SyncJsonAnalyze.CallBackData {
	
	private ImageView send_lock,BluetoothLockManager_return;
	private MyListView listview;
	private String device_id;
	private List<Map<String, String>> list;
	private BluetoothLockAdapter adapter;
	/**
	 * Holds the most recently shown delete dialog; the handler and the dialog buttons dismiss
	 * whichever dialog it points at.
	 */
	private AlertDialog create;
	private LinearLayout lin1,lin2;
	
	/**
	 * Created on the main thread, so messages from UpData and from the delete worker thread run
	 * here on the UI thread: 1 reloads the list and ends the pull-to-refresh animation, while 2
	 * and 3 report delete success or failure and close the dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Log.i("xml", "回调UpData");
				GetData();
				listview.reflashComplete();
			}else if(msg.what == 2){
				Toast.makeText(BluetoothLockManager.this, R.string.shanchuchenggong, Toast.LENGTH_LONG).show();
				create.dismiss();
			}
			else if(msg.what == 3){
				Toast.makeText(BluetoothLockManager.this, R.string.shanchushibai, Toast.LENGTH_LONG).show();
				create.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothlockmanager);
		device_id = getIntent().getStringExtra("device_id");
		init();
	}
   
	private void init(){
		SyncJsonAnalyze syncJsonAnalyze = new SyncJsonAnalyze();
		// Registers this activity to receive SyncJsonAnalyze's data-update callback, which arrives
		// as UpData.
		syncJsonAnalyze.CallBack(this);
		BluetoothLockManager_return = (ImageView) findViewById(R.id.BluetoothLockManager_return);
		send_lock = (ImageView) findViewById(R.id.send_lock);
		listview = (MyListView) findViewById(R.id.ListView);
		BluetoothLockManager_return.setOnClickListener(this);
		send_lock.setOnClickListener(this);
		GetData();
		ListViewOnclick();
	}
	/**
	 *  listView点击事件
	 */
	private void ListViewOnclick() {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("xml", "点击的是：" + id);
				// The row id is later used as the index into list when the delete request is
				// built.
				Dialog((int) id);
			}
		});
	}
	/**
	 * 从保存的json数据中获取数据
	 */
	private void GetData() {
		// A fresh list replaces the old one on every load, so entries never pile up across
		// refreshes.
		list = new ArrayList<Map<String,String>>();
		SharedPreferences sharedPreferences = getSharedPreferences("value", MODE_PRIVATE);
		String strlist = sharedPreferences.getString("list", "");
		try {
			JSONArray jsonArray = new JSONArray(strlist);
			Log.i("xml", "jsonArray" + jsonArray);
			int jsonlength = jsonArray.length();
			for (int i = 0; i < jsonlength; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String strdevice_id = jsonObject.getString("device_id");
				// Matching is by substring, not equality: with device_id "12", a stored id "A12B"
				// is also kept.
				if (strdevice_id.contains(device_id)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("type", jsonObject.getString("type"));
					map.put("email",jsonObject.getString("email"));
					map.put("device_id", jsonObject.getString("device_id"));
					map.put("device_name",jsonObject.getString("device_name"));
					list.add(map);
				}
			}
			Log.i("xml", "数据list大小" + list.size());
			// The adapter and the refresh listener are set up only on the first successful load;
			// later loads just hand the new list to the existing adapter.
			if (adapter == null) {
				adapter = new BluetoothLockAdapter(this, list);
				listview.setAdapter(adapter);
				listview.setInterface(this);
			} else {
				adapter.onDataChange(list);
				Log.i("xml", "适配器已经更新");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("xml", "异常" + e);
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.BluetoothLockManager_return:
			finish();
			break;
		case R.id.send_lock:
			intent = new Intent(BluetoothLockManager.this, SendMyKey.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}
    /**
     * 数据更新后的回调
     */
	@Override
	public void UpData() {
		handler.sendEmptyMessage(1);
	}
	/**
	 * 重新获取数据广播
	 */
	@Override
	public void onReflash() {
		// Requests new data through a broadcast with action "OpenLock" and extra 4; the list
		// itself is reloaded only when UpData later fires.
		Intent intent = new Intent();
		intent.setAction("OpenLock");
		intent.putExtra("OpenLock", 4);
		sendBroadcast(intent);
	}
	/**
	 * 删除数据 dialog
	 * @param position
	 */
	public void Dialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.deletelockjurisdiction, null);
		builder.setView(view);
		builder.setCancelable(false);
		create = builder.create();
		create.show();
		Button quxiao,queren;
		quxiao = (Button) view.findViewById(R.id.quxiaodelete);
		queren = (Button) view.findViewById(R.id.querendelete);
		lin1 = (LinearLayout) view.findViewById(R.id.linear1);
		lin2 = (LinearLayout) view.findViewById(R.id.linear2);
		
		/***删除请求参数***/
		final List<NameValuePair> listPair = new ArrayList<NameValuePair>();
		SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE); 
		listPair.add(new BasicNameValuePair("username",sharedPreferences.getString("username", "")));
		listPair.add(new BasicNameValuePair("password", sharedPreferences.getString("password", "")));
		listPair.add(new BasicNameValuePair("device_id", list.get(position).get("device_id")));
		listPair.add(new BasicNameValuePair("contact",list.get(position).get("email")));
		
		queren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the first layout and shows the second while the request runs.
				lin1.setVisibility(View.GONE);
				lin2.setVisibility(View.VISIBLE);
				if (JudGmentNetwork.isNetworkAvailable(BluetoothLockManager.this)) {
					new Thread(){
						public void run() {
							String doPost = GatewayInfo.doPost(listPair,
									"https://lockservice.example/delete_key");
							Log.i("xml", "返回值：" + doPost);
							// A null reply, or one with no "1" character anywhere in it, counts as
							// failure.
							if (doPost != null && doPost.contains("1")) {
								handler.sendEmptyMessage(2);
							} else {
								handler.sendEmptyMessage(3);
							}
							// A refresh is requested whatever the outcome, so the list gets a
							// chance to reload after both success and failure.
							onReflash();
						}
					}.start();
				} else {
					Toast.makeText(BluetoothLockManager.this,R.string.dangqianwangluobukeyongshanchushibai, Toast.LENGTH_LONG).show();
					create.dismiss();
				}
			}
		});

		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create.dismiss();
			}
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Requests fresh data each time the screen becomes visible, including on return from
		// SendMyKey.
		onReflash();
	}
}
