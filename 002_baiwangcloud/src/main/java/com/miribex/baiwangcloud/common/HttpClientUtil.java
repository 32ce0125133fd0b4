/*
 * Executes one prepared POST with a client using the default SSL socket factory, and hands back
 * the response body held in memory, or null when the response carries no entity.
 */
package com.miribex.baiwangcloud.common;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * https请求工具
 */
public class HttpClientUtil {

	private HttpClientUtil() {
	}

	/**
	 * 以https执行请求，按JVM的信任库（javax.net.ssl.trustStore，默认cacerts）校验服务端证书及主机名
	 * @param httpPost 已设置好参数及RequestConfig的请求
	 * @return 返回的实体，已读入内存，连接已关闭
	 * @throws Exception
	 */
	public static HttpEntity createSSLClient(HttpPost httpPost) throws Exception {
		SSLConnectionSocketFactory socketFactory = SSLConnectionSocketFactory.getSocketFactory();
		try (CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(socketFactory).build();
				CloseableHttpResponse response = httpClient.execute(httpPost)) {
			HttpEntity entity = response.getEntity();
			// Buffering is needed because the try-with-resources closes response and client on
			// return, after which the original content stream could no longer be read.
			return entity == null ? null : new BufferedHttpEntity(entity);
		}
	}
}
