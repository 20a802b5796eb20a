/*
 * Parses a sync response and spreads it over four SharedPreferences files. "value" gets the device
 * index, key, battery and name entries plus the mappings list. "typecode" gets type and version
 * per device, "time" gets access types and time ranges, and "user" gets nicknames by email. After
 * parsing, or after a parse error, it calls the static callback if one is registered, then returns
 * the response status.
 */
package analyze;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析同步的json数据
 * 
 */
public class SyncJsonAnalyze {

	/**
	 * Set by a parsed response; 0 when the result is null, too short or has no readable status.
	 */
	static int status;
	
	public interface CallBackData {
		void UpData();
	}
	
	static CallBackData backData;
	
	/**
	 * The listener is stored in a static field through an instance method, so registering it on
	 * any instance affects every later JsonAnalyze call.
	 */
	public void CallBack(CallBackData back){
		backData = back;
	}

	// 打开含有登录用户的名字和他的授权的列表
	public static int JsonAnalyze(String result, Context context) {
		
		SharedPreferences value = context.getSharedPreferences("value",
				context.MODE_PRIVATE);
		SharedPreferences.Editor editor = value.edit();

		status = 0;
		try {

			if (result != null && result.length() >= 30) {

				JSONObject object = new JSONObject(result);
				status = object.getInt("status");

				JSONArray devices = object.getJSONArray("devices");

				// Only a reply holding a device list clears "value"; a null, short or failed
				// reply leaves the stored data untouched.
				editor.clear();
				editor.commit();

				for (int i = 0; i < devices.length(); i++) {
					JSONObject device = devices.getJSONObject(i);
					String device_battery = device
							.getString("device_battery");

					// A "/" battery reading is stored as "500" so the entry always holds a value.
					if (device_battery.equals("/")) {

						device_battery = "500";
					}

					String device_key = device.getString("device_key");
					String device_id = device.getString("device_id");

					// A missing or non-integer typecode is logged and left at 0 instead of
					// aborting the whole sync.
					int typecode = 0;
					try {
						typecode = device.getInt("typecode");

					} catch (Exception e) {
						Log.i("xml", "同步里面typecode异常");
					}
					// The devices are chained across three keys: the index ("0", "1", …) maps to
					// the device id, the id to the device key, and the key to "battery,typecode".
					// For example, battery 80 and typecode 3 give "80,3".
					editor.putString(i + "", device_id);

					editor.putString(device_id, device_key);
					editor.putString(device_key, device_battery + ","+ typecode);
					editor.commit();

					SharedPreferences typecodePreferences = context.getSharedPreferences(
							"typecode", context.MODE_PRIVATE);
					SharedPreferences.Editor editcode = typecodePreferences.edit();

					editcode.putString(device_id, typecode + "");
					// Version is stored under the device id with "1" appended; for example, id
					// "A7" gives key "A71".
					editcode.putString(device_id+"1", device.getString("device_version"));
					editcode.commit();
				}

				JSONArray id_email = object.getJSONArray("mappings");

				List<Map<String, String>> listmappings = new ArrayList<Map<String, String>>();

				Map<String, String> map;

				for (int i = 0; i < id_email.length(); i++) {

					JSONObject mappings = id_email.getJSONObject(i);
					String device_id = mappings.getString("device_id");

					String device_name = mappings.getString("device_name");
					
					String email_string = mappings.getString("email");
					
					String email_type = mappings.getString("type");
					
					map = new HashMap<String, String>();
					
					map.put("device_id", device_id);
					
					map.put("device_name", device_name);
					
					map.put("email", email_string);
					
					map.put("type", email_type);
					
					listmappings.add(map);
					
					// The key is the device id plus this entry's index in "mappings". Device "A7"
					// at mapping index 2 gives "A72".
					editor.putString(device_id+i, device_name);
					
					editor.commit();
				}
				
				// Stored as the list's toString text, such as [{device_id=…, type=…}]. Key order
				// inside each map follows HashMap and is not fixed.
				editor.putString("list", listmappings+"");
				
				editor.commit();
				
				Log.i("xml", "listmappings" + listmappings.size());
				
				
				JSONArray jsonArray = object.getJSONArray("mappings");
				
				SharedPreferences time = context.getSharedPreferences("time",
						context.MODE_PRIVATE);
				
				SharedPreferences.Editor edittime = time.edit();
				// "time" is emptied before the loop, so it only ever holds the entries from this
				// response.
				edittime.clear();
				
				edittime.commit();
				SharedPreferences username = context.getSharedPreferences(
						"user", context.MODE_PRIVATE);
				String user = username.getString("username", "");

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject json = jsonArray.getJSONObject(i);

					String type = json.getString("type");

					String device_id = json.getString("device_id");

					String expire_time = json.getString("expire_time");

					String start_time = json.getString("start_time");

					// The value is unused; the call only makes a mapping without "id" throw and
					// stop the sync.
					json.getString("id");

					String email = json.getString("email");

					edittime.putString(device_id + email, type);

					// The time range is written only for the mapping whose email matches the
					// stored login username; "username" defaults to "".
					if (user.equals(email)) {

						edittime.putString(device_id, expire_time + ","
								+ start_time);

					}
					edittime.commit();

				}

				JSONArray JsonArray = object.getJSONArray("users");

				// Nicknames go into the same "user" file that holds "username", keyed by each
				// user's email.
				SharedPreferences.Editor edituser = username.edit();

				for (int i = 0; i < JsonArray.length(); i++) {

					JSONObject js = JsonArray.getJSONObject(i);

					String email = js.getString("email");

					String username_email = js.getString("nickname");

					edituser.putString(email, username_email);

					edituser.commit();

				}
			} else {
				// too short to parse: return without notifying the callback
				return status;
			}

		} catch (JSONException e) {
			// Entries committed before the failure stay in the preferences, and the callback below
			// still runs.
			e.printStackTrace();
			Log.i("xml", "解析异常");
		}
		
		if (backData != null) {
			backData.UpData();
		}
		
		return status;
	}
}
