/*
 * Drives MiribexCouldAPIClient against a local HTTP service from CloudApiStandIn.start holding one
 * account. It covers a login, rpc and logout round trip, a login refused when the answer has no
 * comma, and rpc that keeps working across repeated session expiries.
 */
package com.miribex.baiwangcloud.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.Test;

import stubs.CloudApiStandIn;

/**
 * 001_com自身的客户端副本，通过本机的服务替身登录、调用、退出
 */
public class MiribexCouldAPIClientTest {

	@Test
	public void loginRpcLogout() throws Exception {
		String url = "http://localhost:" + CloudApiStandIn.start(false, 1800, 0, "YOUR_TAX_CODE=key") + "/api/service/bwapi";
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><发票/>";
		MiribexCouldAPIClient client = new MiribexCouldAPIClient();
		client.login(url, "YOUR_TAX_CODE", "key");// 不足8位，登录时补齐
		// The service decrypts the request and returns it re-encrypted under the session key, so
		// rpc gives back its input.
		assertEquals(xml, client.rpc(xml));
		client.logout();
	}

	@Test
	public void loginRefusesAnswerWithoutComma() throws Exception {
		String url = "http://localhost:" + CloudApiStandIn.start(false, 1800, 0, "YOUR_TAX_CODE=key") + "/wrong";// 答以不含逗号的404页
		assertEquals("登录异常，返回的数据非法，请核对连接IP和端口是否正确", assertThrows(GeneralSecurityException.class,
				() -> new MiribexCouldAPIClient().login(url, "YOUR_TAX_CODE", "key")).getMessage());
	}

	@Test
	public void rpcLogsInAgainAfterEachSessionTimeout() throws Exception {
		// One-second sessions and a 1100 ms pause before each call make every rpc find its session
		// expired.
		String url = "http://localhost:" + CloudApiStandIn.start(false, 1, 0, "YOUR_TAX_CODE=key") + "/api/service/bwapi";
		MiribexCouldAPIClient client = new MiribexCouldAPIClient();
		client.login(url, "YOUR_TAX_CODE", "key");
		for (int i = 0; i <= 3; i++) {// 重试次数按每次调用计，过期多于3次仍可调用
			Thread.sleep(1100);
			assertEquals("<发票/>", client.rpc("<发票/>"));
		}
	}
}
