/*
 * Reads the integer "status" from the reply: {"status":2} gives 2, while a null reply, non-JSON
 * text or a missing or non-numeric status all throw and give 0.
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 添加锁到服务器。
 */
public class NetWorkPost {

	/** 1 添加成功，0 请求缺少参数（连接失败也是 0），2 服务器拒绝添加 */
	public int doPost(List<NameValuePair> list) {
		String result = GatewayInfo.doPost(list, UrlAddress.AddLock);
		try {
			return new JSONObject(result).getInt("status");
		} catch (Exception e) {
			return 0;
		}
	}
}
