/*
 * Posts to the fixed UrlAddress.DeviceDelete address through GatewayInfo, turning its null failure
 * result into "".
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 删除自己的钥匙，返回应答；连接失败返回空串。
 */
public class DeviceDelete {

	public static String doPost(List<NameValuePair> list) {
		String result = GatewayInfo.doPost(list, UrlAddress.DeviceDelete);
		return result == null ? "" : result;
	}
}
