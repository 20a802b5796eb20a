/*
 * Every request builds a fresh client from the JVM system properties with its own TLS socket
 * factory, posts the form encoded as UTF-8 and reads the whole body back as a string. The two
 * connect helpers build fixed field lists and leave the reply in the shared static feed for the
 * caller to read afterwards.
 */
package webclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 访问服务器的 http 客户端：表单 POST（UTF-8），应答正文放入 feed。
 */
public class RestClient {

	/** 最近一次请求的应答正文；请求失败时保持上一次的值 */
	public static String feed;

	/**
	 * 按 JVM 的系统属性（代理、信任证书等）新建客户端；每个请求用自己的，未读完的应答不会占住别的请求。
	 * https 用 JVM 默认的 SSLSocketFactory 并核对主机名：Android 自带旧的 org.apache.http.conn.ssl 同名类，
	 * httpclient 的 SSLConnectionSocketFactory 与之冲突而无法加载。
	 */
	public static HttpClient getEvvoroHttpClient() {
		return HttpClientBuilder.create().useSystemProperties().setSSLSocketFactory(new LayeredConnectionSocketFactory() {
			// A plain socket; TLS is added only after connectSocket has connected it.
			public Socket createSocket(HttpContext context) {
				return new Socket();
			}

			public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
					InetSocketAddress localAddress, HttpContext context) throws IOException {
				// Binds the local address when one is given, then connects within the timeout
				// before layering TLS on top.
				Socket s = socket != null ? socket : new Socket();
				if (localAddress != null) {
					s.bind(localAddress);
				}
				s.connect(remoteAddress, connectTimeout);
				return createLayeredSocket(s, host.getHostName(), remoteAddress.getPort(), context);
			}

			public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
				// autoClose is true, so closing the TLS socket also closes the plain one under it.
				SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
				// The handshake is forced here so that the session and peer certificates exist
				// before the hostname check.
				ssl.startHandshake();
				if (!new DefaultHostnameVerifier().verify(target, ssl.getSession())) {
					// On a mismatch the socket is closed before the exception is thrown, so no
					// unverified connection is handed back.
					ssl.close();
					throw new SSLPeerUnverifiedException("证书与主机名不符：" + target);
				}
				return ssl;
			}
		}).build();
	}

	/** 表单 POST 到 url，返回应答正文；连接失败时抛出异常 */
	public static String post(String url, List<? extends NameValuePair> list) throws IOException {
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
		HttpResponse response = getEvvoroHttpClient().execute(httppost);
		// UTF-8 is only the fallback used when the reply names no charset.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/** 上传设备的新版本号 */
	public static void connect_device_version(String url, String username, String password,
			String device_id, String device_version) throws IOException {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("password", password));
		list.add(new BasicNameValuePair("device_id", device_id));
		list.add(new BasicNameValuePair("device_version", device_version));
		feed = post(url, list);
	}

	/** 查询某设备类型的最新固件版本 */
	public static void connect_firmware_version(String url, String type_code, String username)
			throws IOException {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("type_code", type_code));
		list.add(new BasicNameValuePair("username", username));
		// Same pattern with two fields; the caller reads the reply from feed once this returns.
		feed = post(url, list);
	}
}
