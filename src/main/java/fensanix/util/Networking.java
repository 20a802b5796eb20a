/*
 * Reports whether the mobile network or else the Wi-Fi network is in the CONNECTED state, asking
 * the ConnectivityManager of the Context given at construction.
 */
package fensanix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Networking {
	private Context context;
	
	public Networking(Context context) {
		this.context = context;
	}
	
	/**网络状态检测**/
	public boolean isNetworkOnline() {
		boolean status=false;
		try{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Mobile is checked first; Wi-Fi is only asked when mobile is absent or not connected.
			if (netInfo != null&&netInfo.getState()==NetworkInfo.State.CONNECTED) {
				status=true;
			} else {
				netInfo=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(netInfo!= null&&netInfo.getState()==NetworkInfo.State.CONNECTED)
				status=true;

			}
		}catch(Exception e){
			// Any exception is printed and the method then returns false.
			e.printStackTrace();
		}
		return status;

	}

}
