/*
 * Tests each MiribexCouldAPIClient call against a local HTTP service shared by the class, starting
 * extra services where a test needs one-second sessions or HTTPS. JUnit makes a new instance per
 * test, so every test gets a fresh client. Failures are checked by their exact
 * GeneralSecurityException message.
 */
package com.miribex.baiwangcloud.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.sun.net.httpserver.HttpServer;

import stubs.CloudApiStandIn;

/**
 * 通过本机的服务替身（stubs.CloudApiStandIn）测试客户端的各项调用
 */
public class MiribexCouldAPIClientTest {

	private static final String PATH = "/api/service/bwapi";
	private static final String NSRSBH = "150000000020007";
	private static final String KEY = "secret99key";// 超过8位，登录时截取
	private static final String ACCOUNT = NSRSBH + "=" + KEY;
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><发票><购方>百望云</购方></发票>";

	private static int port;
	private static String url;

	private final MiribexCouldAPIClient client = new MiribexCouldAPIClient();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 takes any free loopback port; it is kept so the proxy test can point at it.
		port = CloudApiStandIn.start(false, 1800, 0, ACCOUNT);
		url = "http://localhost:" + port + PATH;
	}

	@Test
	public void loginThenRpcReturnsRequest() throws Exception {
		client.login(url, NSRSBH, KEY);
		assertEquals(XML, client.rpc(XML));
	}

	@Test
	public void logoutEndsSessionAndIgnoresUnknownNsrsbh() throws Exception {
		client.login(url, NSRSBH, KEY);
		client.logout();
		// Logout removed the session on the service, so rpc gets the session-missing error.
		assertMessage("会话不存在，请先登录", () -> client.rpc(XML));

		MiribexCouldAPIClient unknown = new MiribexCouldAPIClient(url);
		assertMessage("纳税识别号无效", () -> unknown.login(url, "UNKNOWN", KEY));
		unknown.logout();
	}

	@Test
	public void rpcLogsInAgainAfterEachSessionTimeout() throws Exception {
		// Each 1100 ms pause outlives the one-second session, so every rpc must log in anew; the
		// last check sees a different key from getCouldKey.
		client.login("http://localhost:" + CloudApiStandIn.start(false, 1, 0, ACCOUNT) + PATH, NSRSBH, KEY);
		String couldKey = client.getCouldKey();
		for (int i = 0; i <= 10; i++) {// 重试次数按每次调用计，过期多于10次仍可调用
			Thread.sleep(1100);
			assertEquals(XML, client.rpc(XML));
		}
		assertNotEquals(couldKey, client.getCouldKey());
	}

	@Test
	public void rpc2ReturnsAnswerWithoutLogin() throws Exception {
		// Because NSRSBH is sent, the service echoes DATA straight back with no session needed.
		assertEquals(XML, client.rpc2(url, XML, NSRSBH));
	}

	@Test
	public void httpsLoginAndRpcTrustOnlyTheTrustStore() throws Exception {
		client.setHttps(true);
		String httpsUrl = "https://localhost:" + CloudApiStandIn.start(true, 1800, 0, ACCOUNT) + PATH;
		assertThrows(GeneralSecurityException.class, () -> client.login(httpsUrl, NSRSBH, KEY));// 自签名证书不在默认信任库中
		// The HTTPS service loads its certificate from this PKCS12 file, so trusting it lets the
		// second login verify the server.
		System.setProperty("javax.net.ssl.trustStore", "../stubs/src/main/resources/localhost.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		client.login(httpsUrl, NSRSBH, KEY);
		assertEquals(XML, client.rpc(XML));
	}

	@Test
	public void loginAndRpcThroughProxy() throws Exception {
		client.setProxy("localhost", port);
		// The local service acts as proxy and matches only the path of the absolute request URI,
		// so the reserved host api.example need not resolve.
		client.login("http://api.example" + PATH, NSRSBH, KEY);
		assertEquals(XML, client.rpc(XML));
	}

	@Test
	public void errorMessages() throws Exception {
		assertMessage("接入代码错误，登录失败", () -> client.login(url, NSRSBH, "wrongkey"));
		assertMessage("远程调用异常，访问路径不能为空。", () -> client.login(null, NSRSBH, KEY));
		assertMessage("远程调用异常，纳税人识别号不能为空。", () -> client.login(url, "", KEY));
		assertMessage("远程调用异常，接入代码不能为空。", () -> client.login(url, NSRSBH, " "));
		assertMessage("远程调用异常，请求报文不能为空。", () -> new MiribexCouldAPIClient(url).rpc(""));
		assertMessage("远程调用异常，请核对远程访问路径是否正确。", () -> client.login(url + "/wrong", NSRSBH, KEY));
		// A bare server on a free loopback port answers every path with a 503 whose body has no
		// comma.
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", exchange -> {// 不是本服务：答以不含逗号的错误页
			exchange.sendResponseHeaders(503, 0);
			exchange.getResponseBody().write("Service Unavailable".getBytes());
			exchange.close();
		});
		page.start();
		assertMessage("登录异常，返回的数据非法，请核对连接IP和端口是否正确。", () -> client.login("http://localhost:" + page.getAddress().getPort() + PATH, NSRSBH, KEY));
		client.setHttps(true);
		assertMessage("输入的地址与设置的HTTP协议不一致！", () -> client.login(url, NSRSBH, KEY));
	}

	/**
	 * Passes only when call throws a GeneralSecurityException whose message matches exactly.
	 */
	private static void assertMessage(String message, ThrowingRunnable call) {
		assertEquals(message, assertThrows(GeneralSecurityException.class, call).getMessage());
	}
}
