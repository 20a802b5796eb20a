/*
 * Posts to the fixed UrlAddress.getallrecords address through GatewayInfo and turns a null failure
 * result into "".
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 取所有开锁记录，返回应答；连接失败返回空串。
 */
public class Getallrecords_Notification {

	public static String doPost(List<NameValuePair> list) {
		String result = GatewayInfo.doPost(list, UrlAddress.getallrecords);
		return result == null ? "" : result;
	}
}
