/*
 * Passes the form and the caller's URL straight to GatewayInfo.doPost, adding nothing.
 */
package network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 上传开锁记录，返回应答；连接失败返回 null。
 */
public class UploadRecordOpenLock {

	public static String doPost(List<NameValuePair> list, String url) {
		return GatewayInfo.doPost(list, url);
	}
}
