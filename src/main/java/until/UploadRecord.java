/*
 * Posts one unlock event for the lock id given at construction to the record endpoint on a new
 * thread, using the login saved in the user preferences. Success sends the unlock time passed to
 * the constructor as unlock_speed together with event_type 1; failure sends event_type 2 and no
 * speed. The event text is the stored nickname, the lock's display name and a success or failure
 * word. When no network is available the event is dropped without notice, and the server reply is
 * only logged.
 */
package until;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import network.GatewayInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadRecord {
	private Context context;
	private String LockName;
	private int ztime;
public UploadRecord(Context context,String Card_id,int ztime) {
	this.context=context;	
	this.LockName=Card_id;	
	this.ztime=ztime;
}
	public void NetWork(boolean b) {
		List<NameValuePair> list;
		final List<NameValuePair> list1;
		String nickName=GetNickName();
		String namelock=GetLockName();
		Long time;
		Log.i("xml", "doPost::"+b);
		Date dt = new Date();
		time = dt.getTime();
		SharedPreferences Preferences=context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String username=Preferences.getString("username", "");
		String password=Preferences.getString("password", "");
		list=new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("password",password));
		list.add(new BasicNameValuePair("device_id",LockName));
		list.add(new BasicNameValuePair("date",String.valueOf(time)));
		if (b) {
			Log.i("xml", "开锁的总时间："+ztime);
			list.add(new BasicNameValuePair("unlock_speed",ztime+""));
			list.add(new BasicNameValuePair("event",nickName+"开"+namelock+"成功"));
			list.add(new BasicNameValuePair("event_type","1"));
		} else {
			list.add(new BasicNameValuePair("event",nickName+"开"+namelock+"失败"));
			list.add(new BasicNameValuePair("event_type","2"));
		}
		list1 = list;
		if (JudGmentNetwork.isNetworkAvailable(context)) {
			Thread thread = new Thread(){
				public void run() {
					String doPost=GatewayInfo.doPost(list1, "https://www.lockvendor.example/push_record");
					if(doPost!=null){
						try {
							JSONObject json=new JSONObject(doPost);
							json.getInt("status");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					Log.i("xml", "doPost::"+doPost);
				};
			};
			thread.start();
		}
	}
	public String GetNickName() {
		SharedPreferences Preferences=context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String username=Preferences.getString("username", "");
		// The nickname is read with the username as its key, giving empty text if either is
		// missing.
		String nickName=Preferences.getString(username, "");
		return nickName;
	}
	public String GetLockName(){
		String Name = LockName;
		SharedPreferences sp=context.getSharedPreferences("value",Context.MODE_PRIVATE);
		String value="";
		int i=0;
		// Names are kept under the id plus a mapping index; with none the id stands for the name.
		while(i<sp.getAll().size()){
			// Probes the lock id followed by 0, 1, 2 and so on, once for each entry in the value
			// file; e.g. with id AB, two entries and AB1 holding Door, AB0 reads empty and Door is
			// returned.
			String key=LockName+i;
			value=sp.getString(key, "");
			if(value.equals("")){
				i++;
				continue;
			}else {
				Name=value;
				break;
			}
			
			
		}
		return Name;
		
	}

}
