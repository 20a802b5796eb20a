/*
 * Shows the account's notification records in a pull-to-refresh list. At start, a loading dialog
 * that cannot be cancelled is shown, and then NetWork runs. NetWork sends the stored username and
 * password through Getallrecords_Notification on a background thread, but only when the network is
 * available. An "err" of 0 is parsed into NotificationCoreEntity items and sent to mhHandler as
 * message 0; any other value, or a JSON error, sends message 1. The handler binds a new adapter or
 * shows a failure toast, then ends the refresh and dismisses the dialog. Pulling the list calls
 * NetWork again.
 */
package activitypager;

import adapter.NotifitionCoreAdapter;

import analyze.NotiFicationCoreAnalyze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import entity.NotificationCoreEntity;

import java.util.ArrayList;
import java.util.List;

import network.Getallrecords_Notification;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pulltorefreshlistview.MyListView;

import until.JudGmentNetwork;

@SuppressLint("HandlerLeak")
public class MyNotification extends Activity implements View.OnClickListener, MyListView.IReflashListener{
	
	private ImageView mainmykey_return;
	
	private TextView mainmykey_notice;
	
	/**
	 * The loading dialog built in Dialog(); both handler outcomes and the offline branch dismiss
	 * it.
	 */
	private AlertDialog create;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.mynotification);
		 init();
	}
	private MyListView MyListView;

	private void init() {
		mainmykey_return=(ImageView) findViewById(R.id.mainmykey_return);
		mainmykey_notice=(TextView) findViewById(R.id.mainmykey_notice);
		MyListView=(MyListView) findViewById(R.id.MyListView);
		MyListView.setInterface(this);
		// Runs before NetWork, so create exists when the offline branch dismisses it.
		Dialog();
		NetWork();
		
		mainmykey_return.setOnClickListener(this);
		mainmykey_notice.setOnClickListener(this);
	}
	
	private void NetWork() {
		SharedPreferences sharedPreferences=getSharedPreferences("user",  Activity.MODE_PRIVATE);
		// "0" is sent for each value when no login has been stored.
		String username =sharedPreferences.getString("username", "0");
		String password =sharedPreferences.getString("password", "0");
		NameValuePair username2 = new BasicNameValuePair("username", username);
		NameValuePair pwd = new BasicNameValuePair("password", password);
		final List<NameValuePair> list=new ArrayList<NameValuePair>();
		list.add(username2);
		list.add(pwd);
	// Offline, no thread is started; the user gets a toast and the dialog closes.
	if(JudGmentNetwork.isNetworkAvailable(this)){	
		 new Thread(){
			 @Override
			public void run() {
				 String data=Getallrecords_Notification.doPost(list);
				int validate;
				try {
					JSONObject jsonObject = new JSONObject(data);
					// A missing "err" key throws and is reported as a failure through message 1.
					validate = jsonObject.getInt("err");
					if(validate==0){
						// Parsing happens on the background thread; only the finished list crosses
						// to the UI thread, in message.obj.
						List<NotificationCoreEntity>	Entitylist=NotiFicationCoreAnalyze.AnalyzeData(data);
						Message message=new Message();
						message.what=0;
						message.obj=Entitylist;
						mhHandler.sendMessage(message);
					}else{
						mhHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mhHandler.sendEmptyMessage(1);
				}
			 }
		 }.start();
	 }else{
		 Toast.makeText(this, R.string.dangqianwangluobukeyong, Toast.LENGTH_LONG).show();
		 create.dismiss();
	 }
  }
	Handler mhHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){
				// Only what 0 messages carry this list, and NetWork puts it in message.obj.
				@SuppressWarnings("unchecked")
				List<NotificationCoreEntity>	Entitylist=(List<NotificationCoreEntity>) msg.obj;
				// Each load builds a new adapter, which replaces the rows from the previous load.
				NotifitionCoreAdapter adapter=new NotifitionCoreAdapter(MyNotification.this, Entitylist);
             	MyListView.setAdapter(adapter);
             	MyListView.reflashComplete();
  				 create.dismiss();
			}else if(msg.what==1){
				Toast.makeText(MyNotification.this, R.string.fangwenwangluoshibai, Toast.LENGTH_LONG).show();
				MyListView.reflashComplete();
				 // On a pull-refresh the dialog has already been dismissed; dismissing it again
				 // has no effect.
				 create.dismiss();
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainmykey_return:
			finish();
			break;
		case R.id.mainmykey_notice:
			Toast.makeText(this, R.string.dianjikeyixuanzhexuyaodeneixing, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
	public void Dialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		View view=LayoutInflater.from(this).inflate(R.layout.notificationcoredialog, null);
		builder.setView(view);
		// Cannot be cancelled, so the user cannot close it before the first load reports back.
		builder.setCancelable(false);
		create=builder.create();
		if (create!=null) {
			create.show();
			}
		}
	@Override
	public void onReflash() {
		 // A pull-refresh reloads the data without showing the dialog again.
		 NetWork();
	}

	
}
