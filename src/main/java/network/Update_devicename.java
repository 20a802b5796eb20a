/*
 * Posts to the fixed UrlAddress.update_devicename address through GatewayInfo and turns a null
 * failure result into "".
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 修改设备名称，返回应答；连接失败返回空串。
 */
public class Update_devicename {

	public static String doPost(List<NameValuePair> list) {
		String result = GatewayInfo.doPost(list, UrlAddress.update_devicename);
		return result == null ? "" : result;
	}
}
