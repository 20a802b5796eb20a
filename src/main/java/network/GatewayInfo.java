/*
 * The single path for form posts through RestClient.post: any exception, whether I/O or a
 * malformed URL, is logged under tag xml and becomes null.
 */
package network;

import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;

import webclient.RestClient;

/**
 * 把参数以表单 POST 到给出的地址，返回服务器应答；连接失败返回 null。
 */
public class GatewayInfo {

	public static String doPost(List<NameValuePair> list, String url) {
		try {
			return RestClient.post(url, list);
		} catch (Exception e) {
			Log.i("xml", "请求失败：" + url + "：" + e);
			return null;
		}
	}
}
