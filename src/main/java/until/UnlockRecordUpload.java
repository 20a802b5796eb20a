/*
 * Builds an unlock event from the saved login, the device id and two timing stamps in preferences,
 * and posts it as form pairs to the record endpoint on a new thread. The event text joins the
 * user's nickname, the lock's stored display name and a success or failure word, with event_type 1
 * or 2. When no network is available nothing is posted and a toast says the upload failed. The
 * reply is only parsed and logged, never handed back to the caller.
 */
package until;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import network.UploadRecordOpenLock;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlockRecordUpload {
	public void NetWork(boolean b,Context context,String lockName) {
		List<NameValuePair> list;
		final List<NameValuePair> list1;
		String nickName=GetNickName(context);
		String namelock=GetLockName(context, lockName);
		Long time;
		Date dt = new Date();
		time = dt.getTime();
		SharedPreferences Preferences=context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String username=Preferences.getString("username", "");
		String password=Preferences.getString("password", "");
		list=new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("password",password));
		list.add(new BasicNameValuePair("device_id",lockName));
		list.add(new BasicNameValuePair("date",String.valueOf(time)));
		SharedPreferences Preferencestime=context.getSharedPreferences("usertime", Context.MODE_PRIVATE);
		long time1=Preferencestime.getLong("time", 0);
		long time2=Preferencestime.getLong("time2", 0);
		// Unlock speed in seconds from the two stored millisecond stamps, e.g. 1500 and 3750 give
		// 2.25; a missing stamp reads as 0.
		double ztime=(time2-time1)/1000.00;
		list.add(new BasicNameValuePair("unlock_speed",ztime+""));
		if (b) {
			list.add(new BasicNameValuePair("event",nickName+"开"+namelock+"成功"));
			list.add(new BasicNameValuePair("event_type","1"));
		} else {
			list.add(new BasicNameValuePair("event",nickName+"开"+namelock+"失败"));
			list.add(new BasicNameValuePair("event_type","2"));
		}
		list1 = list;
		if (JudGmentNetwork.isNetworkAvailable(context)) {
			// The post runs off the calling thread; list1 is final so the anonymous thread can
			// read it.
			Thread thread = new Thread(){
				public void run() {
					String doPost=UploadRecordOpenLock.doPost(list1, "https://www.lockvendor.example/push_record");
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
		}else{
			Toast.makeText(context, "网络不可用,上传开锁记录失败!!!", Toast.LENGTH_LONG).show();
		}	
	}
	public String GetNickName(Context context) {
		SharedPreferences Preferences=context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String username=Preferences.getString("username", "");
		// The nickname is stored with the username itself as its key; it is empty if either is
		// missing.
		String nickName=Preferences.getString(username, "");
		return nickName;
	}
	public String GetLockName(Context context,String Device_id){
		String Name = Device_id;
		SharedPreferences sp=context.getSharedPreferences("value",Context.MODE_PRIVATE);
		String value="";
		int i=0;
		// Names are kept under the id plus a mapping index; with none the id stands for the name.
		while(i<sp.getAll().size()){
			// Probes the id followed by 0, 1, 2 and so on, once for each entry the value file
			// holds, and takes the first non-empty value.
			String key=Device_id+i;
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
