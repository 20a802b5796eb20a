/*
 * Posts to the caller's URL through GatewayInfo and replaces the null failure result with "".
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 绑定或解除网关，返回应答；连接失败返回空串。
 */
public class UpdateDeviceBridgeNum {

	public static String doPost(List<NameValuePair> list, String url) {
		String result = GatewayInfo.doPost(list, url);
		return result == null ? "" : result;
	}
}
