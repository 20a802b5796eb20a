/*
 * Turns a gateway JSON response into one comma-separated string: device.id, device.bridgeNum,
 * bridge.expireTime.millis and device.online, in that order. It returns null when device.hasBridge
 * is false. It also returns null when any key it reads is missing, because the JSONException is
 * caught and only printed.
 */
package analyze;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayAnalyze {
    public static String AnalyzeData(String data) {
        String gateWayField = null;
        JSONObject object = null;
        try {
            object = new JSONObject(data);
            JSONObject deviceObject = object.getJSONObject("device");
            JSONObject bridge = object.getJSONObject("bridge");
            // bridge.expireTime is read before hasBridge is checked, so it must exist even for
            // devices without a bridge, or the result is null.
            JSONObject expire = bridge.getJSONObject("expireTime");
            Boolean hasBridge = deviceObject.getBoolean("hasBridge");
            if (hasBridge) {
                String gatewayId = deviceObject.getString("id");
                String bridgeNum = deviceObject.getString("bridgeNum");
                long millis = expire.getLong("millis");

                String online = deviceObject.getString("online");
                gateWayField = gatewayId+","+bridgeNum+","+millis+","+online;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return gateWayField;
    }

}
