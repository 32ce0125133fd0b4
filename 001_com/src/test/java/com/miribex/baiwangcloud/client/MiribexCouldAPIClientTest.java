package com.miribex.baiwangcloud.client;

import static org.junit.Assert.assertEquals;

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
		assertEquals(xml, client.rpc(xml));
		client.logout();
	}
}
