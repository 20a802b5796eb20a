/*
 * Sends the form to the fixed UrlAddress.syncUrl address and passes the result through unchanged.
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 同步设备、钥匙和用户列表，返回应答；连接失败返回 null。
 */
public class SyncNetWorkPost {

	public static String doPost(List<NameValuePair> list) {
		return GatewayInfo.doPost(list, UrlAddress.syncUrl);
	}
}
