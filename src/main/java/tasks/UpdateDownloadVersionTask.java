/*
 * Asks the server for the latest firmware version of a device type code, then on the settings
 * screen hides the download button, shows the update button and changes the status text. The
 * username is read from the "user" preferences file, and the reply lands in the shared static
 * RestClient.feed. Any non-null reply counts as success: the parsed fw_version is only logged, and
 * the UI change is posted through runOnUiThread. A null feed gives a connection-error toast.
 */
package tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

import fensanix.util.URL_UTIL;

import webclient.RestClient;

public class UpdateDownloadVersionTask implements Runnable {

    private Activity activity;
    private String device_id;
    private Button btnDownloadFW;
    private Button btnUpdateFW;
    private TextView tvUpToDate;
    private String type_code;
    private Context context;

    public UpdateDownloadVersionTask(Activity context, String device_id, 
            Button btnDownloadFW, Button btnUpdateFW, TextView tvUpToDate, String code, Context contextSetting) {
        this.activity = context;
        this.device_id = device_id;
        this.btnDownloadFW = btnDownloadFW;
        this.btnUpdateFW = btnUpdateFW;
        this.tvUpToDate = tvUpToDate;
        this.type_code = code;
        this.context = contextSetting;
    }

    @Override
    public void run() {
        // Stays 0 when the reply has no "fw_version" or is not JSON, and the success path still
        // runs in that case.
        int code = 0;
        Log.i("xml","传过来的code："+"UpdateDownloadVersionTask"+type_code);
        // This is the "user" preferences file, not the "mypref" file ClientDeviceAdapter reads,
        // and an absent name gives an empty string.
        SharedPreferences sp = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        String username = sp.getString("username", "");
        try {
            // Sends the type code and username to the server base URL joined with "fw_version".
            RestClient.connect_firmware_version(URL_UTIL.serverUrl()+"fw_version", type_code, username);
        } catch (Exception e) {
            Log.i("doInBackground: ", e.toString());
            RestClient.feed = null;
        }

        // Shared static RestClient.feed, emptied above when this call failed, so a stale value
        // from an earlier request cannot pass this null check.
        String feed = RestClient.feed;
        if (feed != null) {
            Log.i("PostExecute: ", feed);
            try {
                code = new JSONObject(feed).getInt("fw_version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("xml","请求返回最新的版本fw_version:" + code);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "设备版本下载成功", Toast.LENGTH_SHORT).show();
                    // Runs on the UI thread because these views belong to the activity and can
                    // only be changed from the thread that created them.
                    btnDownloadFW.setVisibility(View.GONE);
                    btnUpdateFW.setVisibility(View.VISIBLE);
                    tvUpToDate.setText(R.string.tv_update_firmware);
                }
            });
        } else
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
                }});

    }
}
