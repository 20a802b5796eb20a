/*
 * Posts to the caller's URL through GatewayInfo and replaces the null failure result with "".
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 验证码、注册和找回密码的请求，返回应答；连接失败返回空串。
 */
public class SendYanZhengMa {

	public static String doPost(List<NameValuePair> list, String url) {
		String result = GatewayInfo.doPost(list, url);
		return result == null ? "" : result;
	}
}
