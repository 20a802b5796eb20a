/*
 * Transport of the lock cloud stand-in (see LockCloud): a small HTTP proxy on 127.0.0.1 that
 * answers every request itself and never connects anywhere. Plain requests arrive in absolute
 * form ("POST http://host/path"); for https it answers "CONNECT host:443" with 200 and then speaks
 * TLS with the certificate the build makes (target/cloud/server.p12, or -Dcloud.keystore). Only the
 * path counts, never the host. Like the cloud, it serves https only: a plain request is answered
 * 403 with an empty body. One request per connection (Connection: close).
 */
package cloud;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class CloudServer {
	final int port;
	private final ServerSocket server;
	private SSLSocketFactory tls;

	CloudServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.port = server.getLocalPort();
		Thread t = new Thread(this::accept, "cloud-stub");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (true) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "cloud-stub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		Socket conn = s;
		try {
			InputStream in = s.getInputStream();
			String line = readLine(in);
			Map<String, String> headers = readHeaders(in);
			if (line != null && line.startsWith("CONNECT ")) {
				OutputStream o = s.getOutputStream();
				if (tls() == null) {
					o.write("HTTP/1.1 502 No keystore\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					return;
				}
				o.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				o.flush();
				SSLSocket ssl = (SSLSocket) tls.createSocket(s, "127.0.0.1", s.getPort(), true);
				ssl.setUseClientMode(false);
				conn = ssl;
				in = ssl.getInputStream();
				line = readLine(in);
				headers = readHeaders(in);
			}
			if (line == null) return;
			String[] parts = line.split(" ");
			if (conn == s) {
				System.out.println("[cloud] refused cleartext " + parts[0] + " " + parts[1]);
				s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			String target = parts[1];
			if (target.startsWith("http://") || target.startsWith("https://")) {
				int slash = target.indexOf('/', target.indexOf("//") + 2);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = new LinkedHashMap<>();
			if (q >= 0) form(target.substring(q + 1), params);
			int length = Integer.parseInt(headers.getOrDefault("content-length", "0").trim());
			if (length > 0) form(new String(in.readNBytes(length), StandardCharsets.UTF_8), params);
			LockCloud.Reply reply = LockCloud.handle(parts[0], path, params);
			OutputStream out = conn.getOutputStream();
			out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : reply.status == 403 ? " Forbidden" : " Not Found")
					+ "\r\nContent-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply.body);
			out.flush();
			LockCloud.answered(path);
		} catch (Exception e) {
			System.out.println("[cloud] " + e);
		} finally {
			try {
				conn.close();
			} catch (IOException e) {
			}
		}
	}

	/** Form or query text into params; a repeated name keeps its last value, a name without '=' gets "". */
	private static void form(String text, Map<String, String> params) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new LinkedHashMap<>();
		String h;
		while ((h = readLine(in)) != null && !h.isEmpty()) {
			int c = h.indexOf(':');
			if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
		}
		return headers;
	}

	/** One CRLF line read byte by byte, so nothing past it is consumed (the TLS handshake follows CONNECT). */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') b.write(c);
		}
		return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}

	private synchronized SSLSocketFactory tls() {
		if (tls == null) {
			try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore", "target/cloud/server.p12"))) {
				char[] pass = "changeit".toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(in, pass);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pass);
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), null, null);
				tls = ctx.getSocketFactory();
			} catch (Exception e) {
				System.out.println("[cloud] no TLS: " + e);
			}
		}
		return tls;
	}
}
