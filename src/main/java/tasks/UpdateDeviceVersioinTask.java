/*
 * Reports a device's new version to the server and reacts to the reply. RestClient leaves its
 * reply in the static RestClient.feed, and the reply's "status" picks the outcome. Status 1 saves
 * the version in the local database and toasts success. Status 3 toasts that the device is gone,
 * deletes the user's local record for it and finishes the activity. Any other value toasts failure
 * and finishes. A null feed gives a connection-error toast. run is meant for a worker thread:
 * every toast is posted through runOnUiThread.
 */
package tasks;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import db.DatabaseImp;

import org.json.JSONException;
import org.json.JSONObject;

import fensanix.util.URL_UTIL;

import webclient.RestClient;

public class UpdateDeviceVersioinTask implements Runnable {

    private Activity activity;
    private String username;
    private String password;
    private String device_id;
    private String device_version;
    private String device_name;
    private String device_typecode;

    public UpdateDeviceVersioinTask(Activity context, String username, String password, 
            String device_id, String device_name, String device_version, String device_typecode) {
        this.activity = context;
        this.username = username;
        this.password = password;
        this.device_id = device_id;
        this.device_name = device_name;
        this.device_version = device_version;
        this.device_typecode = device_typecode;
    }

    @Override
    public void run() {
        try {
            // Posts to the server base URL joined with "update_device_version"; the reply is read
            // from RestClient.feed, not from a return value.
            RestClient.connect_device_version(URL_UTIL.serverUrl() + "update_device_version", username, 
                           password, device_id, device_version);
        } catch (Exception e) {
            Log.i("doInBackground: ", e.toString());
            RestClient.feed = null;
        }

        // Shared static field, emptied above when this call failed, so no earlier request's reply
        // is read as this one's.
        String result = RestClient.feed;
        if (result != null) {
            Log.i("PostExecute: ", result);
            // Stays -1 when the reply is not valid JSON or has no "status", and then falls into
            // the failure branch. For example, {"status":2} also gives the failure toast and
            // finish.
            int code = -1;
            try {
                code = new JSONObject(result).getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (code == 1) {
                DatabaseImp db1 = new DatabaseImp(activity);
                db1.open();
                // The local version is updated only after the server confirms with status 1.
                db1.updateDeviceVersion(device_id, device_version);
                db1.close();
                activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "设备版本更新成功", Toast.LENGTH_SHORT).show();
                        }});
            } else if (code == 3) {
                activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "设备已被删除", Toast.LENGTH_SHORT).show();
                        }});
                // Uses the application context, not the activity, for this database connection.
                DatabaseImp db1 = new DatabaseImp(activity.getApplicationContext());
                db1.open();
                // Removes only this user's local mapping for the device, matched by device_id and
                // username.
                db1.deleteClientWithDevice(device_id, username);
                db1.close();
                activity.finish();
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "设备版本更新失败", Toast.LENGTH_SHORT).show();
                        if (device_name != null) {
                        }
                        activity.finish();
                    }
                });
            }

            try {
                // Every non-null reply holds the worker thread for one second, whatever the
                // status.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
                }});

    }
}
