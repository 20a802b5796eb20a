/*
 * Runs a GET on a freshly built client and reads the body as UTF-8 when the reply names no
 * charset; every exception, including a reply without a body, is logged and yields null.
 */
package network;

import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import webclient.RestClient;

/**
 * GET 请求，返回应答；连接失败返回 null。
 */
public class GetNetwork {

	public static String DoGet(String url) {
		try {
			return EntityUtils.toString(RestClient.getEvvoroHttpClient().execute(new HttpGet(url)).getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.i("xml", "请求失败：" + url + "：" + e);
			return null;
		}
	}
}
