/*
 * Shows whether a lock's firmware needs downloading, installing or nothing, downloads the image to
 * external storage, and hands off to the update screen. onCreate reads the device extras and
 * derives a padded type code and a current version from the typecode preferences. It then starts
 * getCode to refresh the latest version in the background and chooses which button to show. The
 * download button runs DownloadFileFromURL, which posts the stored credentials, writes the
 * response to /sdcard/<type code>.bin and then starts UpdateDownloadVersionTask on a worker
 * thread. startOadActivity checks the app's own version before opening FwUpdateActivity. The
 * type_code and connection_fail fields are shared between the UI thread and background work.
 */
package firmware;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import network.GetNetwork;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.UpdateDownloadVersionTask;

import fensanix.util.URL_UTIL;

import webclient.RestClient;

@SuppressLint("SdCardPath")
public class DownloadFirmwareActivity extends Activity {

	/**
	 * Intent extra keys read in onCreate; startOadActivity reuses the first four when forwarding
	 * to FwUpdateActivity.
	 */
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_TYPECODE = "BLE_DEVICE_TYPECODE";
	public static final String EXTRAS_LAST_VERSION = "LAST_VERSION";
	public static final String EXTRAS_WARNING = "WARNING";
	/**
	 * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	public static final int progress_bar_type = 0;

	public static String feed;
	/**
	 * Written by the download task's worker thread and read in onPostExecute; onPreExecute sets it
	 * back to false before each download.
	 */
	public boolean connection_fail;
	/**
	 * Device type code, with a leading zero added when the stored code has three or fewer
	 * characters. It is used as the preference key for the latest version, in both server queries,
	 * and as the firmware file name.
	 */
	String type_code = null;
	/**
	 * Version the device is treated as running; onCreate lowers it when the stored value is 15.
	 */
	int device_version;

	/** UI components **/
	Button btnDownloadFW, btnUpdateFW;
	TextView tvUpToDate;
	private ProgressDialog pDialog;

	private String activity_from, mDeviceId, mDeviceName, mDeviceTypeCode,
			warning;
	/**
	 * Starts from the LAST_VERSION extra and is replaced by the value stored under type_code in
	 * the typecode preferences when one exists.
	 */
	private int latest_version;

	// File URL to download
	private static String file_url = URL_UTIL.httpUrl() + "source_file";

	/**
	 * Holds the current response body so the worker thread can stream it to disk.
	 */
	HttpEntity entity;

	/**
	 * Click handler that opens the firmware update screen only if the installed app version code
	 * is at least the one stored under android_version in first_pref. The stored value defaults to
	 * the installed version, so a missing entry lets the update through. Otherwise a
	 * non-cancelable dialog asks the user to update the app first.
	 */
	public void startOadActivity(View v) {
		// 获取版本号
		int version = 0;
		try {
			// If the package lookup fails, version stays 0, which blocks the update whenever a
			// positive version is stored.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences fpref=getSharedPreferences("first_pref",MODE_PRIVATE);
		int androidVersion=fpref.getInt("android_version", version);
		Log.e("androidVersion", version+"，androidVersion:"+androidVersion);
		if(version < androidVersion){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("固件升级时应用必须是最新版本， 请进入用户设置页面，将应用更新到最新版本");
			builder.setCancelable(false);
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}else{
			Intent i = new Intent(this, FwUpdateActivity.class);
			Log.i("xml", "设备ID" + mDeviceId);
			i.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
			i.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
			i.putExtra(EXTRAS_DEVICE_TYPECODE, mDeviceTypeCode);
			i.putExtra(EXTRAS_ACTIVITY_FROM,
					"com.example.manage.DeviceManageActivity");
			i.putExtra("FRAGMENTBACK", "fragmentback");
			startActivity(i);
			// Finishing here ends this screen once the update screen has been started.
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.firmware);
		getActionBar();
		Intent intent = getIntent();

		mDeviceTypeCode = intent.getStringExtra(EXTRAS_DEVICE_TYPECODE);
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		Log.i("xml", "当前版本：" + intent.getStringExtra(EXTRAS_LAST_VERSION));
		// parseInt throws NumberFormatException if LAST_VERSION is missing or not numeric, so
		// callers must always supply it as a numeric string.
		latest_version = Integer.parseInt(intent
				.getStringExtra(EXTRAS_LAST_VERSION));
		warning = intent.getStringExtra(EXTRAS_WARNING);

		btnDownloadFW = (Button) findViewById(R.id.btnDownloadFW);
		btnUpdateFW = (Button) findViewById(R.id.btnUpdateFW);
		tvUpToDate = (TextView) findViewById(R.id.tv_up_to_date);
		
		SharedPreferences Preferencestypecode = getSharedPreferences(
				"typecode", MODE_PRIVATE);

		// The type code is stored per device, keyed by the device id, in the typecode preferences.
		String strcode = Preferencestypecode.getString(mDeviceId, null);

		// Pads short codes: for example, "123" becomes "0123", while "1234" is kept as is.
		if (strcode.length() <= 3) {
			type_code = "0" + strcode;
		} else {
			type_code = strcode;
		}
		// getCode runs on its own thread, so the read of the type_code entry below may only see a
		// value saved by an earlier visit.
		getCode();
		// The device's recorded version is stored under the device id with "1" appended; an absent
		// or empty entry falls back to 15.
		String deviceversion = Preferencestypecode
				.getString(mDeviceId + "1", null);
		if (deviceversion != null && !deviceversion.equals("")) {

			device_version = Integer.parseInt("" + deviceversion);
		} else {
			device_version = 15;
		}

		deviceversion = "" + device_version;
		// download_version is taken before the conflict handling below, so it keeps the unadjusted
		// value while device_version may be lowered.
		int download_version = Integer.parseInt(deviceversion);
		String tp = Preferencestypecode.getString(type_code, null);

		if (tp != null) {

			latest_version = Integer.parseInt(tp);

		}

		/* 处理固件升级版本冲突问题 */
		if (device_version == 15) { // 15：自己是无效版本
			// Conflict flags are kept per device in the FirmwareConflict preferences, under the
			// device id followed by imgType and imgType2.
			SharedPreferences Preferencestyp = DownloadFirmwareActivity.this
					.getSharedPreferences("FirmwareConflict", MODE_PRIVATE);
			String imgType = Preferencestyp.getString(mDeviceId + "imgType",
					null); // 查询重新连接设备是否处理了固件冲突
			String imgType2 = Preferencestyp.getString(mDeviceId + "imgType2",
					null);
			Log.i("xml", "取出的状态：" + imgType + ":::" + imgType2);
			// When both flags are stored and both equal "B", 15 becomes 13; any other stored pair
			// gives 14.
			if (imgType != null && imgType2 != null) { // 如果处理了固件冲突
				if (imgType.equals(imgType2) && imgType.equals("B")) {
					device_version = Integer.parseInt(deviceversion) - 2;
				} else {
					device_version = Integer.parseInt(deviceversion) - 1;
				}
			} else if (deviceversion != null) {
				int dv = Integer.parseInt(deviceversion);
				Log.i("xml", "字符串转换正整数成功：" + dv);
				// Here dv is 15, and 15 / 2 is 7, so the else branch runs and gives 14.
				if (dv / 2 == 0) {
					device_version = Integer.parseInt(deviceversion) - 2;
				} else {
					device_version = Integer.parseInt(deviceversion) - 1;
				}
			} else {
				Toast.makeText(this, "没有获得版本号请退出重新进入", Toast.LENGTH_LONG)
						.show();
			}

		}

		Log.i("xml", "取出的值：" + type_code + "deviceversion" + device_version
				+ "code:" + deviceversion);
		
		btnDownloadFW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("xml", "latest: " + latest_version + ", current: "
						+ device_version+":typecode:"+type_code);

				// Builds the query from the current field values, for example
				// ?typecode=0123&latest=16&current=14.
				new DownloadFileFromURL().execute(file_url + "?typecode="
						+ type_code + "&latest=" + Integer.toString(latest_version)
						+ "&current=" + Integer.toString(device_version));
			}
		});

		Log.i("xml", "Latest: " + latest_version + ", device_version: "
				+ device_version + ", download: " + download_version);

		// With latest 16, device 14 and download 15 (or 0), btnDownloadFW is shown. With download
		// 16 instead, the next branch shows btnUpdateFW. Every other case only shows an up-to-date
		// toast.
		if (latest_version > device_version
				&& (download_version < latest_version || download_version == 0)) {
			// need download
			Toast.makeText(this, "最新固件需下载",
					Toast.LENGTH_SHORT).show();

			btnDownloadFW.setVisibility(View.VISIBLE);
			tvUpToDate.setText(R.string.tv_download_fw);

		} else if (latest_version > device_version
				&& download_version == latest_version) {
			// need update
			Toast.makeText(this, "最新固件已下载",
					Toast.LENGTH_SHORT).show();

			btnUpdateFW.setVisibility(View.VISIBLE);
			tvUpToDate.setText(R.string.tv_update_firmware);

		} else if (latest_version == device_version) {
			// up to date
			Toast.makeText(this, "已是最新固件",
					Toast.LENGTH_SHORT).show();

		} else {
			// up to date
			Toast.makeText(this, "已是最新固件",
					Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Only progress_bar_type creates a dialog; the later setIndeterminate(true) overrides the
		// earlier false, so the bar shows indefinite progress rather than a percentage.
		case progress_bar_type: // we set this to 0
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("固件下载中，请等待...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Takes a View, so it is an overload with a click-handler signature rather than the system
	 * back callback.
	 */
	public void onBackPressed(View view) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key event, including the hardware back key, so no key
		// reaches the default handling.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only null is checked, so any value of the WARNING extra shows the same fixed message.
		if (warning != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog ad = new AlertDialog.Builder(
							DownloadFirmwareActivity.this, R.style.PDTheme)
							.setTitle("警告")
							.setMessage("固件升级需按设置键，请勿按开锁键")
							.setIcon(R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.positive,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).setCancelable(false).show();

					// The title divider is looked up by its framework resource name at runtime;
					// the null check covers the case where no such view exists.
					int dividerId = ad
							.getContext()
							.getResources()
							.getIdentifier("android:id/titleDivider", null,
									null);
					View divider = ad.findViewById(dividerId);
					if (divider != null) {
						divider.setBackgroundColor(getResources().getColor(
								R.color.theme));
					}

				}
			});
		}

	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground on a worker
	 * thread. This ordering lets onPostExecute see the connection_fail value the worker set.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			connection_fail = false;
			showDialog(progress_bar_type);
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			RestClient.getEvvoroHttpClient();
			HttpPost httppost = new HttpPost(f_url[0]);
			// Credentials come from the user preferences, as empty strings if absent, and are sent
			// as a UTF-8 form body.
			SharedPreferences sharedPref = getSharedPreferences("user", MODE_PRIVATE);
			String username = sharedPref.getString("username", "");
			String password = sharedPref.getString("password", "");
			Log.i("xml", "下载更新文件用户名：" + username);
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));

			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"utf-8"));
			} catch (UnsupportedEncodingException e1) {
				Log.e("xml", "抛出异常" + e1.toString());
			}

			try {
				HttpResponse response = RestClient.getEvvoroHttpClient().execute(httppost);
				Log.i("xml", "返回的值：" + response.getStatusLine().toString());
				// Any status other than 200 marks failure, and the body is then not written to
				// disk.
				if (response.getStatusLine().getStatusCode() != 200) {
					connection_fail = true;
				}
				entity = response.getEntity();

				if (entity != null && !connection_fail) {
					InputStream instream = entity.getContent();
					Log.i("xml", "instream: " + instream.toString());
					String typecode = type_code;
					try {

						Log.i("xml", "保存路径Path: /sdcard/" + typecode + ".bin");
						// Writes to a fixed path per type code, overwriting any earlier image for
						// the same code.
						OutputStream output = new FileOutputStream("/sdcard/"
								+ typecode + ".bin");

						// Copies in 1024-byte chunks; read returns the number of bytes filled, and
						// -1 at end of stream ends the loop.
						byte data[] = new byte[1024];

						int count;
						while ((count = instream.read(data)) != -1) {
							// write data to file
							output.write(data, 0, count);
						}

						output.flush();

						// closing streams
						output.close();
						instream.close();

					} catch (IllegalStateException e) {
						e.printStackTrace();
						connection_fail = true;
					} catch (IOException e) {
						e.printStackTrace();
						connection_fail = true;
					}
				}
			} catch (ClientProtocolException exception) {
				Log.i("xml", "抛出异常：" + exception);
				connection_fail = true;

			} catch (IOException exception) {
				Log.i("xml", "抛出异常：" + exception);
				connection_fail = true;

			}

			// The outcome is reported through connection_fail rather than the return value.
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		@Override
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog **
		 * */
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the file was downloaded
			dismissDialog(progress_bar_type);
			Log.i("xml", "connection_fail:" + connection_fail);
			if (connection_fail) {

				Toast.makeText(getApplicationContext(), "连接错误",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// On success, a plain thread runs UpdateDownloadVersionTask, which is given
					// the device id, the type code, and the two buttons and label.
					UpdateDownloadVersionTask task = new UpdateDownloadVersionTask(DownloadFirmwareActivity.this, mDeviceId, btnDownloadFW, btnUpdateFW, tvUpToDate
						, type_code, DownloadFirmwareActivity.this);
					Thread t = new Thread(task);
					t.start();
				}
				catch (Exception e) {
					Log.e("FragmentUserManage", e.toString());
				}
			}

		}
	}

	/**
	 * Fetches the latest firmware version for type_code on a new thread and stores the fw_version
	 * field of the JSON reply under type_code in the typecode preferences, where onCreate looks it
	 * up. Nothing is written when the reply is null or empty; if parsing fails, code stays null
	 * and that is what gets stored.
	 */
	public void getCode() {

		new Thread() {
			public void run() {
				SharedPreferences sharedPref = getSharedPreferences("user", MODE_PRIVATE);
				String username = sharedPref.getString("username", "");
			String	result = GetNetwork
						.DoGet("https://www.lockvendor.example/fw_version?username="
								+ username + "&type_code="
								+ type_code);
				Log.i("xml", "请求返回的值：" +result);
				if (result != null&&!result.equals("")) {
                    String   code =null;
					try {
						code = (new JSONObject(result))
								.getString("fw_version");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					SharedPreferences Preferencestypecode = DownloadFirmwareActivity.this
							.getSharedPreferences("typecode", MODE_PRIVATE);
					// commit writes synchronously, which keeps the wait on this worker thread
					// rather than the UI thread.
					Preferencestypecode.edit()
							.putString(type_code, code).commit();
				}
			}
		}.start();

	}

}
