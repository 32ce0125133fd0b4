/*
 * 云开票API服务的替身（stand-in），不是真正的服务：只为在本机运行测试和示例。
 * 它按MiribexCouldAPIClient和StringUtil发送与读取的协议应答（login、rpc、rpc2、logout），
 * 自己用JDK做DES、MD5和表单解码，不依赖客户端库的任何类。
 * 启动：java -cp stubs/target/classes stubs.CloudApiStandIn [--https] [--session-seconds N] PORT NSRSBH=ACCESSCODE...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudApiStandIn implements HttpHandler {

	private static final String PATH = "/api/service/bwapi";
	private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	private final Map<String, String> accounts = new HashMap<String, String>();// 纳税人识别号 -> 接入代码
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();// 登录key -> 会话
	private final long sessionMillis;

	private static class Session {
		final String key;// 会话密钥
		final long expiry;// 过期时刻

		Session(String key, long expiry) {
			this.key = key;
			this.expiry = expiry;
		}
	}

	private CloudApiStandIn(long sessionSeconds, String... accounts) {
		this.sessionMillis = sessionSeconds * 1000L;
		for (String account : accounts) {
			int eq = account.indexOf('=');
			this.accounts.put(account.substring(0, eq), account.substring(eq + 1));
		}
	}

	public static void main(String[] args) throws Exception {
		boolean https = false;
		long sessionSeconds = 1800;
		int i = 0;
		for (; args[i].startsWith("--"); i++) {
			if ("--https".equals(args[i])) {
				https = true;
			} else {
				sessionSeconds = Long.parseLong(args[++i]);
			}
		}
		int port = start(https, sessionSeconds, Integer.parseInt(args[i]), Arrays.copyOfRange(args, i + 1, args.length));
		System.out.println("stand-in for the cloud API service listening on 127.0.0.1:" + port);
	}

	/**
	 * 在127.0.0.1上启动替身
	 * @param https          是否以自签名证书提供TLS
	 * @param sessionSeconds 会话有效期（秒）
	 * @param port           端口，0为任一空闲端口
	 * @param accounts       NSRSBH=ACCESSCODE
	 * @return 实际监听的端口
	 * @throws Exception
	 */
	public static int start(boolean https, long sessionSeconds, int port, String... accounts) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server;
		if (https) {
			char[] password = "changeit".toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = CloudApiStandIn.class.getResourceAsStream("/localhost.p12")) {
				store.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", new CloudApiStandIn(sessionSeconds, accounts));
		server.start();
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		if (!PATH.equals(exchange.getRequestURI().getPath())) {// 经代理时请求行为绝对地址，取其路径
			status = 404;
			answer = "HTTP Status 404 - Not Found: " + exchange.getRequestURI().getPath();
		} else {
			Map<String, String> form = readForm(exchange.getRequestBody());
			try {
				answer = answer(form.get("METHOD"), form.get("DATA"), form.get("NSRSBH"));
			} catch (Exception e) {
				answer = "error," + e;
			}
		}
		byte[] body = answer.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String answer(String method, String data, String nsrsbh) throws Exception {
		if ("rpc".equals(method) && nsrsbh != null) {// rpc2：报文原样返回
			return data;
		}
		if ("rpc".equals(method)) {// DATA = 登录key@加密的请求报文
			int at = data.lastIndexOf('@');
			Session session = at < 0 ? null : sessions.get(data.substring(0, at));
			if (session == null) {
				return "error,会话不存在，请先登录";
			}
			if (System.currentTimeMillis() > session.expiry) {
				return "timeout,会话已过期，请重新登录";
			}
			String request;
			try {
				request = des(Cipher.DECRYPT_MODE, data.substring(at + 1), session.key);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				return "error,请求报文无法解密";
			}
			return "success," + des(Cipher.ENCRYPT_MODE, request, session.key);
		}
		// DATA = 登录key：nsrsbh-time-random-md5
		String[] parts = data.split("-");
		if (parts.length != 4) {
			return "error,登录key格式错误";
		}
		String accessCode = accounts.get(parts[0]);
		if (accessCode == null) {
			return "error,纳税识别号无效";
		}
		if ("logout".equals(method)) {
			sessions.remove(data);
			return "success,";
		}
		if (!"login".equals(method)) {
			return "error,不支持的METHOD：" + method;
		}
		String time = parts[1];
		if (time.length() < 13 || !md5(accessCode + time.substring(time.length() - 13) + parts[2]).equals(parts[3])) {
			return "error,接入代码错误，登录失败";
		}
		StringBuilder key = new StringBuilder();
		while (key.length() < 8) {
			key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
		}
		Session session = new Session(key.toString(), System.currentTimeMillis() + sessionMillis);
		sessions.put(data, session);
		return "success," + des(Cipher.ENCRYPT_MODE, session.key + "," + session.expiry, processKey(accessCode));
	}

	/**
	 * 接入代码截取或补齐为8位，与客户端一致
	 */
	private static String processKey(String key) {
		StringBuilder result = new StringBuilder(key.length() > 8 ? key.substring(0, 8) : key);
		while (result.length() < 8) {
			result.append('0');
		}
		return result.toString();
	}

	/**
	 * DES/ECB/PKCS5Padding，密钥取UTF-8字节的前8位，密文为Base64
	 */
	private static String des(int mode, String text, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(UTF_8), 0, 8, "DES"));
		if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)));
		}
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), UTF_8);
	}

	private static String md5(String source) throws GeneralSecurityException {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(source.getBytes(UTF_8))));
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(out.toByteArray(), ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
