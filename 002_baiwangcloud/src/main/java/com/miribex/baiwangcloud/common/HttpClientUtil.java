package com.miribex.baiwangcloud.common;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * https请求工具
 */
public class HttpClientUtil {

	private HttpClientUtil() {
	}

	/**
	 * 以https执行请求，接受服务端的自签名证书（仍校验主机名）
	 * @param httpPost 已设置好参数及RequestConfig的请求
	 * @return 返回的实体，已读入内存，连接已关闭
	 * @throws Exception
	 */
	public static HttpEntity createSSLClient(HttpPost httpPost) throws Exception {
		SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
				SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build());
		try (CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(socketFactory).build();
				CloseableHttpResponse response = httpClient.execute(httpPost)) {
			HttpEntity entity = response.getEntity();
			return entity == null ? null : new BufferedHttpEntity(entity);
		}
	}
}
