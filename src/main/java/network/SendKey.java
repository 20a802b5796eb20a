/*
 * Passes the form and the caller's URL straight to GatewayInfo.doPost, adding nothing.
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 发送钥匙，返回应答；连接失败返回 null。
 */
public class SendKey {

	public static String doPost(List<NameValuePair> list, String url) {
		return GatewayInfo.doPost(list, url);
	}
}
