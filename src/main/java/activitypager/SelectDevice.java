/*
 * Lists the devices saved in the "value" preferences and returns the tapped device's id and name
 * to the caller. Obtaindata rebuilds each entry by following stored keys: an index leads to a
 * device id, the id to a key, and that key to "battery,typecode" text. The name is stored under
 * the device id followed by a counter.
 */
package activitypager;

import adapter.MyAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectDevice extends Activity implements View.OnClickListener {
	ImageView imager_return;
	ListView listView;
	List<Map<String, String>> list;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectdevice);
		init();
	}

	private void init() {
		imager_return = (ImageView) findViewById(R.id.Myequipment_return);
		listView = (ListView) findViewById(R.id.MyListView);

		list = Obtaindata();
		MyAdapter adapter = new MyAdapter(SelectDevice.this,
				list);
		listView.setAdapter(adapter);
		imager_return.setOnClickListener(this);
		listviewOnclick();
	}

	private void listviewOnclick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the row id is used as the index into the list
				int index = (int) id;
				Intent intent = new Intent();
				String device_id = list.get(index).get("device_id");
				String device_name = list.get(index).get("device_name");
				intent.putExtra("device_id", device_id);
				intent.putExtra("device_name", device_name);
				// The result code is 1, not RESULT_OK, so the caller has to test for 1.
				setResult(1, intent);
				finish();
			}
		});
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

	public List<Map<String, String>> Obtaindata() {
		Log.i("xml", "diaoyong ");
		SharedPreferences sp = getSharedPreferences("value",
				Context.MODE_PRIVATE);
		Map<String, String> map = null;
		int num = 0;
		String device_idA = "";
		List<Map<String, String>> temp = new ArrayList<Map<String, String>>();
		// The loop stops only after reading a missing index key, which defaults to " ". That last
		// pass still adds a map, which the removal after the loop drops. With keys "0" and "1",
		// for example, three maps are built and the third is discarded.
		while (!device_idA.equals(" ")) {
			map = new HashMap<String, String>();
			device_idA = sp.getString(num + "", " ");
			String device_keyA = sp.getString(device_idA, " ");
			String battery_typecodeA = sp.getString(device_keyA, " ");
			// Battery and typecode are filled only when the text splits into exactly two
			// comma-separated parts; otherwise the map lacks both keys.
			String[] split = battery_typecodeA.split(",");
			String device_NameB = null;
			if (!device_idA.equals(" ") && !device_idA.equals("")) {
				int a = 0; // 设置a的目的是为了防止断网或者在用户数据库里面找不到字段时无限期的循环
				// Probes the name under device id + "0", device id + "1" and so on.
				while (true) {
					device_NameB = sp.getString(device_idA + a, " ");
					if (device_NameB != " " || !device_NameB.equals(" ") || a > 5000) {
						break;
					}
					a++;
				}
			}
			map.put("device_id", device_idA);
			map.put("device_name", device_NameB);
			if (split.length == 2) {
				map.put("device_battery", split[0]);
				map.put("typecode", split[1]);
			}
			temp.add(map);

			num++;
		}
		temp.remove(temp.size() - 1);
		List<Map<String, String>> list1 = new ArrayList<>();
		// Copies in reverse, so the device with the highest stored index appears first.
		for (int i = temp.size(); i > 0; i--) {
			list1.add(temp.get(i - 1));

		}
		return list1;
	}
}
