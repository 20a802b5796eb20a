/*
 * Lists the temporary passwords stored locally for one device and leads to the screen that syncs
 * or generates them. The device id and equipment type come from the launching intent; onCreate
 * shows a hint chosen by the equipment type, and onStart reloads the list each time the screen
 * becomes visible. Both actions start GenerateSyncPassword through the shared intent field, with
 * extra v 0 for sync and v 1 for generate.
 */
package activitypager;

import adapter.TemporaryAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.List;

public class TemporaryPassword extends Activity implements OnClickListener {
	private ImageView TemporaryPassword_return;
	private Button Sync_password, Generate_password;
	private ListView TemporaryPassword_listview;
	private String device_id,Equipmenttype;
	/**
	 * Rebuilt on every click in onClick; the generate dialog's confirm handler reuses that
	 * instance.
	 */
	private Intent intent;
	private List<String> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temporarypassword);
		device_id = getIntent().getStringExtra("device_id");
		Equipmenttype = getIntent().getStringExtra("Equipmenttype");
		JudgmentVersion(Equipmenttype);
		init();
	}

	private void init() {
		TemporaryPassword_return = (ImageView) findViewById(R.id.TemporaryPassword_return);
		Sync_password = (Button) findViewById(R.id.Sync_password);
		Generate_password = (Button) findViewById(R.id.Generate_password);
		TemporaryPassword_listview = (ListView) findViewById(R.id.TemporaryPassword_listview);
		TemporaryPassword_return.setOnClickListener(this);
		Sync_password.setOnClickListener(this);
		Generate_password.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		intent = new Intent(this, GenerateSyncPassword.class);
		switch (v.getId()) {
		case R.id.TemporaryPassword_return:
			finish();
			break;
		case R.id.Sync_password:
			intent.putExtra("v", 0);
			intent.putExtra("t", "同步密码");
			intent.putExtra("Equipmenttype", Equipmenttype);
			intent.putExtra("device_id", device_id);
			startActivity(intent);
			break;
		case R.id.Generate_password:		
			Dialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilt in onStart, so the list shows passwords stored while another screen was on top.
		list = new ArrayList<String>();
		SharedPreferences preferences = getSharedPreferences("TemporaryPassword",Context.MODE_PRIVATE);
		// The count is stored under device_id and the entries under device_id plus an index: for
		// id "D1" with count 2, the keys "D10" and "D11" are read.
		int num = preferences.getInt(device_id, 0);
		for (int i = 0; i < num; i++) {
			String string = preferences.getString(device_id + i, "");
			list.add(string);
		}
		// With nothing stored, a single placeholder row is shown instead of an empty list.
		if(list.size()==0){
			list.add(getString(R.string.bendimeiyoucangyongmima));
		}
		TemporaryAdapter adapter = new TemporaryAdapter(this, list);
		TemporaryPassword_listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	public void Dialog() {
		AlertDialog.Builder dailog = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.temporarypassworddailog, null);
		dailog.setView(view);
		dailog.setCancelable(false);
		final AlertDialog create = dailog.create();
		create.show();
		Button queren = (Button) view.findViewById(R.id.queren);
		Button quxiao = (Button) view.findViewById(R.id.quxiao);
		queren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Puts the extras on the intent built in onClick, overwriting any with the same
				// names.
				intent.putExtra("v", 1);
				intent.putExtra("t", "生成临时密码");
				intent.putExtra("device_id", device_id);
				intent.putExtra("Equipmenttype", Equipmenttype);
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
	 * A null or empty type shows no hint; a type that is not numeric makes Integer.parseInt throw.
	 * Types 111 and 101 share a prompt to press the device's set key, 113 gets a prompt to hold
	 * the phone near the lock, and any other number gets the default prompt.
	 */
	private void JudgmentVersion(String s){
		if(s!=null && !s.equals("")){
			switch (Integer.parseInt(s)) {
			case 111:
				Prompt("请按下设备的设置键，在点击同步或者生成密码");				
				break;
			case 101:
				Prompt("请按下设备的设置键，在点击同步或者生成密码");				
				break;
			case 113:
				Prompt("请把手机直接靠近门锁，不要点击门锁上的按键，直接点击同步或者生成密码。");
				break;
			default:
				Prompt("请先直接靠近门锁，如果20s没有反映，请按下设置键在靠近门锁。");
				break;
			}				
		}
	}	
	
	@SuppressLint("InflateParams")
	public void Prompt(String str){
		View view = LayoutInflater.from(this).inflate(R.layout.promptdailong,null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.show();
		TextView promptcontent = (TextView) view.findViewById(R.id.Promptcontent);
		if(str!=null){
			promptcontent.setText(str);
		}
		Button butt = (Button) view.findViewById(R.id.Promptqueren);
		butt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});	
	}
}
