/*
 * Passes the form and the caller's URL straight to GatewayInfo.doPost, adding nothing.
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 添加远程密码，返回应答；连接失败返回 null。
 */
public class AddLongPwdNetWork {

	public static String doPost(List<NameValuePair> list, String url) {
		return GatewayInfo.doPost(list, url);
	}
}
