/*
 * Fills a LandState from a JSON response: first the top-level status, uuid, user_id, nickname and
 * connection_mode, then the fields of the nested "query" object. Each call builds a fresh
 * LandState, stores it in the shared static field and returns it.
 */
package analyze;

import entity.LandState;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonAnalyze {

	/**
	 * Shared by all callers, and each call replaces it. An object returned earlier stays
	 * reachable, but the field no longer points to it after the next call.
	 */
	private static LandState landState;

	public static LandState LandStateJsonAnalyze(String result) {

		landState = new LandState();
		// A response of 20 characters or fewer is treated as a failure and never parsed; the
		// caller gets a LandState whose only field set is status "0". A null result throws here.
		if (result.length() > 20) {
			JSONObject object;
			try {
				// Setters run in key order, so a missing or non-string key throws partway through.
				// The caller then gets a partly filled LandState, with every field before the
				// failing key set and the rest left unset.
				object = new JSONObject(result);
				landState.setStatus(object.getString("status"));
				landState.setUuid(object.getString("uuid"));
				landState.setUser_id(object.getString("user_id"));
				landState.setNickname(object.getString("nickname"));
				landState.setConnection_mode(object
						.getString("connection_mode"));

				// Every key from here on must exist under "query"; a response without that object
				// keeps only the five top-level fields.
				JSONObject object2 = object.getJSONObject("query");
				landState.setId(object2.getString("id"));
				landState.setInstall_status(object2.getString("install_status"));
				landState.setEmail(object2.getString("email"));
				landState.setAddress(object2.getString("address"));
				landState.setNote(object2.getString("note"));
				landState.setFeedback(object2.getString("feedback"));
				landState.setImg_num(object2.getString("img_num"));
				landState.setImg_str1(object2.getString("img_str1"));
				landState.setImg_str2(object2.getString("img_str2"));
				landState.setImg_str3(object2.getString("img_str3"));
				landState.setImg_str4(object2.getString("img_str4"));
				landState.setImg_str5(object2.getString("img_str5"));
				landState.setDate(object2.getString("date"));
				landState.setOrderNum(object2.getString("orderNum"));
				landState.setWorkerPhone(object2.getString("workerPhone"));
				landState.setWorkerName(object2.getString("workerName"));
				landState.setOrderStatus(object2.getString("orderStatus"));
				landState.setCharge(object2.getString("charge"));
				landState.setProvince(object2.getString("province"));
				landState.setCity(object2.getString("city"));
				landState.setTime(object2.getString("time"));
				landState.setTimeVal(object2.getString("timeVal"));
				landState.setOrderStatusShow(object2
						.getString("orderStatusShow"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			landState.setStatus("0");
		}
		return landState;
	}
}
