/*
 * Turns the "records" array of a JSON response into a list of NotificationCoreEntity, copying
 * seven string fields from each record. Parsing errors are printed, not thrown, so the caller
 * always gets a list, possibly empty or partial.
 */
package analyze;

import entity.NotificationCoreEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解状态列表
 */
public class NotiFicationCoreAnalyze {

	/**
	 * Static and replaced on each call, so a list returned earlier is not reused or cleared by
	 * later calls.
	 */
	static List<NotificationCoreEntity> list;

	public static List<NotificationCoreEntity> AnalyzeData(String result) {
		list = new ArrayList<NotificationCoreEntity>();
		JSONObject object;
		try {
			object = new JSONObject(result);
			// A record missing any of the seven keys ends the loop. The records before it stay in
			// the returned list and the rest are dropped.
			JSONArray itemArray = object.getJSONArray("records");
			for (int i = 0; i < itemArray.length(); i++) {
				NotificationCoreEntity entity = new NotificationCoreEntity();
				JSONObject itemObject = itemArray.getJSONObject(i);
				String deviceName = itemObject.getString("device_name");
				// The JSON key "password_name" feeds setPassword_name; the local name differs but
				// the value is the same.
				String passcode_name = itemObject.getString("password_name");
				String event = itemObject.getString("event");
				String date = itemObject.getString("date");
				String email = itemObject.getString("email");
				String deviceId = itemObject.getString("device_id");
				String record_id = itemObject.getString("record_id");

				entity.setDevice_name(deviceName);
				entity.setPassword_name(passcode_name);
				entity.setEvent(event);
				entity.setDate(date);
				entity.setEmail(email);
				entity.setDevice_id(deviceId);
				entity.setRecord_id(record_id);

				list.add(entity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

}
