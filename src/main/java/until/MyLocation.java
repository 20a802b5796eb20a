/*
 * Gets one position fix from the network location provider and passes it to a registered callback,
 * or reports failure if none has arrived after six seconds. CallBackObject has to be called before
 * Location, because both the fix and the timer call the callback. LocationState is the flag shared
 * by onLocationChanged and the timer thread: once either has set it, later fixes and the timer
 * stay silent. Updates keep arriving until stopLocation removes the listener.
 */
package until;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class MyLocation implements LocationListener{
	LocationManager locationManager;
	
	private LocationManager manager;

	Context context;
	double latitude;
	String bestProvider;
	double longitude;
boolean LocationState = false;
	Map<String,String> map;
	
	public MyLocation(Context context ) {
		this.context=context;
		map = new HashMap<String, String>();
	}

	public void Location(){
		ConnectivityManager Manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=Manager.getActiveNetworkInfo();
		if(info==null){
			// Without an active network no updates are requested, so only the six-second timer can
			// answer.
			Toast.makeText(context, "请打开网络连接更新数据", 2).show();
		}else{
			try {
				requestLocationUpdates(LocationManager.NETWORK_PROVIDER);
			} catch(Exception e) {
				Toast.makeText(context, "请给定位权限，否则无法定位", 3).show();
			}
		}
		new Thread(){
			public void run() {
				try {
					Thread.sleep(6*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!LocationState){
					LocationState=true;
					locationCallBack.LocationFail("定位失败");
		}
			};
		}.start();
	}
	
         
       
    
    private void requestLocationUpdates(String provider) {
		if(manager == null) {
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		// Asks for updates at most every 10000 ms and only after at least 100 m of movement,
		// delivered to this object.
		manager.requestLocationUpdates(provider, 10000, 100, MyLocation.this);
}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		Log.i("xml", "latitude7777:"+latitude+":longitude:"+longitude);
		if(LocationState){
			
		}else{
			locationCallBack.CallBackLatitudeLongitude(latitude, longitude);
		}
		LocationState=true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	 LocatonCallBack  locationCallBack;
	public  void CallBackObject(LocatonCallBack locationCallBack){
		this.locationCallBack=locationCallBack;
	}
	public interface LocatonCallBack{
		void CallBackLatitudeLongitude(double latitude,double longitude);
		void LocationFail(String Fail);
	}

	public void stopLocation(){
		if(manager!=null){
			manager.removeUpdates(this);
			// Clearing manager makes the next request fetch the location service again.
			manager=null;
		}
	}

}
