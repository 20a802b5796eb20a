/*
 * Lists the devices stored in the "value" preferences in a pull-to-refresh list, with the last
 * stored device at the top. Obtaindata rebuilds the list from preferences. onStart and
 * pull-refresh send an "OpenLock" broadcast. When SyncJsonAnalyze calls UpData through the
 * callback registered in init, the list is reloaded and redrawn through mHandler, which also ends
 * the refresh animation. Tapping a row opens DeviceDetails for that device.
 */
package activitypager;

import adapter.MyAdapter;

import analyze.SyncJsonAnalyze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pulltorefreshlistview.MyListView;

@SuppressLint("HandlerLeak")
public class MyDevice extends Activity implements View.OnClickListener, MyListView.IReflashListener, SyncJsonAnalyze.CallBackData{

	private ImageView Myequipment_return;
       
	private MyListView myListView;
	
	private List<Map<String, String>> list;
	
	
	
	private SyncJsonAnalyze syncJsonAnalyze;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mydevice);
		// Loaded before init so that init's first showList already has rows.
		list=Obtaindata();
		init();
	}


	private void init() {
		syncJsonAnalyze=new SyncJsonAnalyze();
		syncJsonAnalyze.CallBack(this);
		Myequipment_return=(ImageView) findViewById(R.id.Myequipment_return);
		myListView=(MyListView) findViewById(R.id.MyListView);
    	showList(list);
		myListView.setInterface(this);
		Myequipment_return.setOnClickListener(this);
		ListViewOnListen();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Myequipment_return:
			finish();
			break;
		default:
			break;
		}
	}
	
	// reads the stored devices by index until no entry is found, newest first
	public List<Map<String, String>> Obtaindata() {
		Log.i("xml", "diaoyong ");
		SharedPreferences sharedPreferences=getSharedPreferences("value", MODE_PRIVATE);
		int i=0;
		String device_id="";
		String[] split;
		
		List<Map<String, String>> lists=new ArrayList<>();
		// Walks index keys "0", "1", … until one is missing; the default " " ends the loop after
		// that pass has added one extra map.
		while (!device_id.equals(" ")) {
			Map<String, String> map=new HashMap<>();
			device_id =sharedPreferences.getString(i+"", " ");
			String device_key=sharedPreferences.getString(device_id, " ");
			 // A chain of lookups goes from index to device id, then to device key, then to a
			 // "battery,typecode" string; e.g. "80,3" gives battery 80 and typecode 3.
			 split=sharedPreferences.getString(device_key, " ").split(",");
			String device_name=null;

			// An empty or missing id skips the name lookup, so device_name stays null for that
			// map.
			if(!device_id.equals(" ")&&!device_id.equals("")){
				int n=0;
				String name="";
				while(true){
		 			name=sharedPreferences.getString(device_id+n, " ");
		 			if(name!=" "||!name.equals(" ")||n>5000){
		 				break;
		 			}
					n++;
		 		}
				device_name=name;
			}
			
			map.put("device_id", device_id);
			map.put("device_name", device_name);
			// Any value that does not split into exactly two parts leaves battery and typecode out
			// of the map.
			if(split.length==2){
				map.put("device_battery", split[0]);
				map.put("typecode", split[1]);
			}
			lists.add(map);
			i++;
		}
		// Removes the map added by the final pass, whose id was the " " end marker.
		lists.remove(lists.size()-1);
		List<Map<String, String>> lis=new ArrayList<>();
		// Copies in reverse, e.g. indices 0, 1, 2 come out as 2, 1, 0.
		for (int j = lists.size(); j > 0 ; j--) {
			lis.add(lists.get(j-1));		
		}
	
		return lis;
	
	}
	
	/**
	 * The local adapter starts as null, so each call builds a new MyAdapter over the given list
	 * and attaches it.
	 */
	private void showList(List<Map<String, String>> lists){
		MyAdapter adapter=null;
    		if (adapter == null) {
    			adapter=new MyAdapter(MyDevice.this, lists);
    			myListView.setAdapter(adapter);
    			myListView.setInterface(this);
    		}else{
    			adapter.onDataChange(lists);
    		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning from DeviceDetails also asks for a fresh sync.
		this.onReflash();
	}
	
	@Override
	public void onReflash() {
		setReflashData();
	}
	
	
	protected void setReflashData() {
		Intent intent=new Intent();
		intent.setAction("OpenLock");
		// The broadcast only requests an update; the list changes later, when UpData is called.
		intent.putExtra("OpenLock", 4);
		sendBroadcast(intent);
	}


	@Override
	public void UpData() {
		list=Obtaindata();
		mHandler.sendEmptyMessage(0);
	}
	
	Handler mHandler=new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){
				// Redraws before ending the refresh animation, so the new rows are in place when
				// the header hides.
				showList(list);
    			myListView.reflashComplete();
			}
		}
		
	};
	
	public void  ListViewOnListen(){
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				 Intent mIntent=new Intent(MyDevice.this, DeviceDetails.class);
		    	 // The row id indexes list, which is the same reversed list that was shown, so it
		    	 // selects the tapped device.
		    	 mIntent.putExtra("device_id", list.get((int)id).get("device_id"));
		    	 mIntent.putExtra("device_name", list.get((int)id).get("device_name"));
		    	 startActivity(mIntent);
			}

		
		});
	}
}
