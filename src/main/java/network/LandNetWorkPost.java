/*
 * Sends the form to the fixed UrlAddress.authentication_login address and passes GatewayInfo's
 * result through unchanged.
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 登陆：用户名、密码和手机信息提交到服务器，返回应答；连接失败返回 null。
 */
public class LandNetWorkPost {

	public static String doPost(List<NameValuePair> list) {
		return GatewayInfo.doPost(list, UrlAddress.authentication_login);
	}
}
