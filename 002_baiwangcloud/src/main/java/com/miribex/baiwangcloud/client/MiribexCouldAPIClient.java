/*
 * Client for a remote service that talks by form-encoded HTTP POST with fields METHOD and DATA.
 * login sends a key built from the taxpayer ID and access code, decrypts the reply with the access
 * code cut or padded to 8 characters, and keeps the first field as the session key. rpc encrypts
 * each request with that session key and decrypts the reply, and a "timeout" reply triggers a
 * re-login and retry through reConnect. Every request goes through sendHttp, which applies the
 * timeout, optional proxy and HTTP or HTTPS transport. Replies are read as "status,payload", and
 * rpc and logout rely on reqKey and couldKey set by a prior login.
 */
package com.miribex.baiwangcloud.client;

import com.miribex.baiwangcloud.common.HttpClientUtil;
import com.miribex.baiwangcloud.common.Security;
import com.miribex.baiwangcloud.utils.StringUtil;
import com.miribex.baiwangcloud.utils.ToolUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Instance state is mutable and not synchronized apart from the volatile counter, so one instance
 * holds one session.
 */
public class MiribexCouldAPIClient {

	private final static String charsetName = "UTF-8";// 字符集

	/**
	 * Set from the first field of the decrypted login reply and replaced on every reconnect; rpc
	 * encrypts and decrypts with it.
	 */
	private String couldKey = null;// 会话密钥
	/**
	 * Built in login and reused unchanged: sent as DATA for login, reconnect and logout, and
	 * prefixed to every rpc payload.
	 */
	private String reqKey = null; // 登录请求密钥
	private String serviceUrl = null;// 请求报文地址
	/**
	 * Holds the raw access code after a successful login; reConnect overwrites it with its
	 * 8-character form.
	 */
	private String jrmkey = null;// 接入代码
	/**
	 * Milliseconds, applied as both socket and connect timeout; rpc2 overwrites it with 600000 for
	 * all later calls on this instance.
	 */
	private int connectTimeout = 60000;// 默认超时时间
	private static final String RESULT_SUCCESS = "success";// 成功
	private static final String RESULT_ERROR = "error";// 错误
	private static final String RESULT_TIMEOUT = "timeout";// 超时
	
	private boolean isHttps = false;
	
	private String proxyHost = null;// 代理主机及端口
	private int proxyPort = 0;
	
	/**
	 * Counts consecutive timeout replies in rpc and is reset to 0 by a successful login or rpc.
	 * With 0 at the first timeout it reaches 10 after ten reconnects, and the eleventh timeout
	 * throws.
	 */
	private volatile int connectionCount = 0;// 连接次数
	
	public MiribexCouldAPIClient() {
	}
	
	/**
	 * @param url 请求报文地址
	 */
	public MiribexCouldAPIClient(String url) {
		this.serviceUrl = url;
	}

	/**
	 * @return 登录后获得的密钥
	 */
	public String getCouldKey() {
		return this.couldKey;
	}

	/**
	 * 设置超时时间
	 * @param connectTimeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	/**
	 * 是否使用https
	 * @param isHttps
	 */
	public void setHttps(boolean isHttps) {
		this.isHttps = isHttps;
	}
	
	/**
	 * 设置代理IP和端口
	 * @param proxyHost
	 * @param proxyPort
	 */
	public void setProxy(String proxyHost, int proxyPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * 接入方登陆
	 * @param reqUrl 访问路径
	 * @param user   纳税人识别号
	 * @param key    接入代码
	 * @throws Exception
	 */
	public void login(String reqUrl, String user, String key) throws Exception {
		String httpType = isHttps ? "https" : "http:";
		// A null URL skips this check and is rejected by the next one.
		if (reqUrl != null && !reqUrl.toLowerCase().startsWith(httpType)) {
			throw new GeneralSecurityException("\u8f93\u5165\u7684\u5730\u5740\u4e0e\u8bbe\u7f6e\u7684HTTP\u534f\u8bae\u4e0d\u4e00\u81f4\uff01");
		}
		if (ToolUtils.isNull(reqUrl)) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u8bbf\u95ee\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a\u3002");
		}
		if (ToolUtils.isNull(user)) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u7eb3\u7a0e\u4eba\u8bc6\u522b\u53f7\u4e0d\u80fd\u4e3a\u7a7a\u3002");
		}
		if (ToolUtils.isNull(key)) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u63a5\u5165\u4ee3\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002");
		}
		HttpPost httpPost = new HttpPost(reqUrl);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("METHOD", "login"));
		// 生成登录key
		this.reqKey = StringUtil.getLoginKey(user, key);
		String resultString = sendHttp(httpPost, nvps, this.reqKey);
		
		if (ToolUtils.isNull(resultString)) {
			throw new GeneralSecurityException("\u767b\u5f55\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5\uff0c\u8bf7\u6838\u5bf9\u8fde\u63a5IP\u548c\u7aef\u53e3\u662f\u5426\u6b63\u786e\u3002");
		}
		// sendHttp returns the body whatever the status code, so a server error page is detected
		// by its text.
		if (resultString.indexOf("HTTP Status 404") > -1) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u8bf7\u6838\u5bf9\u8fdc\u7a0b\u8bbf\u95ee\u8def\u5f84\u662f\u5426\u6b63\u786e\u3002");
		}
		
		// split must be above 0: a reply with no comma, or with the comma first, is rejected by
		// the final else.
		int split = resultString.indexOf(",");
		if (split > 0) {
			// 成功标志位
			String result = resultString.substring(0, split);
			if (!RESULT_SUCCESS.equals(result)) {
				if (RESULT_ERROR.equals(result)) {
					throw new GeneralSecurityException(resultString.substring(split + 1));
				}
				throw new GeneralSecurityException("\u767b\u5f55\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5\uff0c\u8bf7\u6838\u5bf9\u8fde\u63a5IP\u548c\u7aef\u53e3\u662f\u5426\u6b63\u786e\u3002");
			}
			this.jrmkey = key;

			String str = resultString.substring(split + 1);// 动态密钥
			
			// Same normalization as reConnect, so both decrypt the login reply with the same key.
			key = processKey(key);
			String data = Security.decrypt(str, key); // 解密
			
			// String.split drops trailing empty fields, so "abc," yields one element and is
			// rejected; exactly two fields are required.
			String[] datas = data.split(",");
			if ((datas == null) || (datas.length != 2)) {
				throw new GeneralSecurityException("\u767b\u5f55\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5");
			}
			this.couldKey = datas[0];

			// Later rpc and logout calls post to the address used for login, replacing any URL
			// given to the constructor.
			this.serviceUrl = reqUrl;
			this.connectionCount = 0;
		} else {
			throw new GeneralSecurityException("\u767b\u5f55\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5\uff0c\u8bf7\u6838\u5bf9\u8fde\u63a5IP\u548c\u7aef\u53e3\u662f\u5426\u6b63\u786e\u3002");
		}
	}
	
	/**
	 * @param httpPost  httpPost
	 * @param nvps		请求参数
	 * @param reqData	请求数据
	 * @return			返回报文
	 * @throws Exception
	 */
	private String sendHttp(HttpPost httpPost,List<NameValuePair> nvps, String reqData) throws Exception {
		// Stays empty when the response has no entity, which callers then treat as an invalid
		// reply.
		String resultString = "";
		HttpEntity entity = null;
		long begin_time = 0L;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse response =  null;
		try {
			RequestConfig requestConfig = null;
			// The proxy is used only when a non-empty host has been set through setProxy.
			if (StringUtil.isEmpty(proxyHost)) {
				// 设置连接超时时间和响应时间
				requestConfig = RequestConfig.custom().setSocketTimeout(connectTimeout)
						.setConnectTimeout(connectTimeout).build();
			} else {
				//设置代理
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				requestConfig = RequestConfig.custom().setProxy(proxy).setSocketTimeout(connectTimeout)
						.setConnectTimeout(connectTimeout).build();
			}
			httpPost.setConfig(requestConfig);

			// Appends to the caller's list, so the list is changed by this call; reConnect clears
			// it before reuse.
			nvps.add(new BasicNameValuePair("DATA", reqData));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, charsetName));

			begin_time = System.currentTimeMillis();

			if (isHttps) {
				// On the HTTPS path the entity comes from HttpClientUtil and no client or response
				// is kept here to close.
				entity = HttpClientUtil.createSSLClient(httpPost);
			} else {
				httpClient = HttpClients.createDefault();// 创建默认的httpClient实例
				response = httpClient.execute(httpPost);// 执行
				entity = response.getEntity();// 只需要获取到该对象
			}
			if (entity != null) {
				resultString = EntityUtils.toString(entity, charsetName);// 设置编码信息
			}
		} catch (Exception e) {
			long end_time = System.currentTimeMillis();
			if ("Connection reset".equals(e.getMessage())) {
				throw new GeneralSecurityException("\u7cfb\u7edf\u901a\u8baf\u6545\u969c,\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u6b63\u5e38!");
			} else if (e.getMessage().contains("Unrecognized SSL message")) {
				e.printStackTrace();
				throw new GeneralSecurityException("https\u4e0d\u53ef\u7528\uff01");
			} else if (e.getMessage().contains("Read timed out")) {
				// Prints the elapsed milliseconds before the read timeout is reported.
				System.out.println(end_time - begin_time);
				throw new GeneralSecurityException("\u8bfb\u53d6\u8d85\u8fc7\u6700\u5927\u7684\u8bbe\u7f6e\u65f6\u95f4\uff01");
			} else {
				throw new GeneralSecurityException(e.getMessage());
			}

		} finally {
			// 关闭连接,释放资源
			if (!isHttps && response != null) {
				response.close();
				httpClient.close();
			}
		}	
		return resultString;
	}

	/**
	 * 将接入代码截取或补齐为8位
	 * @param key
	 * @return
	 */
	private String processKey(String key) {
		// Examples: "12345" becomes "12345000", "123456789" becomes "12345678", and null becomes
		// "000000".
		if (key == null) {
			key = "000000";
		} else if (key.length() > 8) {
			key = key.substring(0, 8);
		} else if (key.length() < 8) {
			for (;key.length() < 8;) {
				key += "0";
			}
			return key;
		}
		return key;
	}

	/**
	 * 封装执行请求的方法
	 * 
	 * @param xml 请求报文
	 * @return 请求结果报文
	 * @throws Exception
	 */
	public String rpc(String xml) throws Exception {
		// Uses the URL from the constructor or the last successful login.
		HttpPost httpPost = new HttpPost(this.serviceUrl);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("METHOD", "rpc"));

		String paramXml;
		
		if (ToolUtils.isNull(xml)) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u8bf7\u6c42\u62a5\u6587\u4e0d\u80fd\u4e3a\u7a7a\u3002");
		}
		// The payload is the login key, "@", then the request encrypted with the session key.
		paramXml= this.reqKey + "@" + Security.encrypt(xml, this.couldKey);	
		
		//发送http并获取结果
		String resultString = sendHttp(httpPost, nvps, paramXml);
		
		if (ToolUtils.isNull(resultString)) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5\uff0c\u8bf7\u68c0\u67e5RPC\u65b9\u6cd5\u3002");
		}
			
		// 获取返回的结果
		int split = resultString.indexOf(",");
		// A reply without a comma after a non-empty status returns null instead of throwing.
		if (split > 0) {
			// 请求成功标识
			String result = resultString.substring(0, split);
			if (RESULT_SUCCESS.equals(result)) {
				String str = resultString.substring(split + 1);
				String data = Security.decrypt(str, this.couldKey);
				this.connectionCount = 0;
				return data;
			}
			if (RESULT_ERROR.equals(result)) {
				throw new GeneralSecurityException(resultString.substring(split + 1));
			}
			if (RESULT_TIMEOUT.equals(result)) {// 超时重连接
				if (this.connectionCount == 10) {
					throw new GeneralSecurityException("\u7cfb\u7edf\u901a\u8baf\u6545\u969c,\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u6b63\u5e38");
				}
				try {
					// Waits one second before logging in again; an interruption is ignored.
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
				this.connectionCount += 1;
				// The same request list and HttpPost are passed on so reConnect can reuse them for
				// the login.
				return reConnect(nvps, httpPost, xml);
			}

			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5\uff0c\u8bf7\u68c0\u67e5RPC\u65b9\u6cd5\uff01");
		}
		return null;
	}
	
	/**
	 * 超时重连接
	 * @param nvps		请求key值
	 * @param httpPost  httppost请求对象
	 * @param xml		请求报文
	 * @return			返回报文
	 * @throws Exception
	 */
	private String reConnect(List<NameValuePair> nvps,HttpPost httpPost,String xml) throws Exception {
		String resultData = "";
		// Drops the rpc fields so the reused request carries only METHOD=login plus the DATA that
		// sendHttp adds.
		nvps.clear();
		nvps.add(new BasicNameValuePair("METHOD", "login"));
		// Logs in again with the stored login key instead of recomputing it, so login must have
		// run first.
		String resultStr = sendHttp(httpPost, nvps, this.reqKey);
		if ((resultStr == null) || (resultStr.trim().equals(""))) {
			throw new GeneralSecurityException("\u767b\u5f55\u5f02\u5e38\uff0c\u8bf7\u6838\u5bf9\u8fde\u63a5IP\u548c\u7aef\u53e3\u662f\u5426\u6b63\u786e\u3002");
		}
		//获取动态密钥
		int splitSize = resultStr.indexOf(",");
		if (splitSize > 0) {
			String resultValue = resultStr.substring(0, splitSize);
			if (!RESULT_SUCCESS.equals(resultValue)) {
				if (RESULT_ERROR.equals(resultValue)) {
					throw new GeneralSecurityException(resultStr.substring(splitSize + 1));
				}
				throw new GeneralSecurityException("\u767b\u5f55\u5f02\u5e38\uff0c\u8bf7\u6838\u5bf9\u8fde\u63a5IP\u548c\u7aef\u53e3\u662f\u5426\u6b63\u786e\uff01");
			}

			String str = resultStr.substring(splitSize + 1);
			// Normalizing an already 8-character key leaves it unchanged, so repeated reconnects
			// decrypt with the same key.
			this.jrmkey = processKey(this.jrmkey);
			String data = Security.decrypt(str, this.jrmkey);

			String[] datas = data.split(",");
			if ((datas == null) || (datas.length != 2)) {
				throw new GeneralSecurityException("\u767b\u5f55\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5");
			}
			this.couldKey = datas[0];
			// Calls rpc with the original request text, which builds a fresh request under the new
			// session key. This recursion ends once connectionCount reaches 10.
			resultData = rpc(xml);
		} else {
			throw new GeneralSecurityException("\u767b\u5f55\u5f02\u5e38\uff0c\u8bf7\u6838\u5bf9\u8fde\u63a5IP\u548c\u7aef\u53e3\u662f\u5426\u6b63\u786e\uff01");
		}
		return resultData;
	}

	/**
	 * 接入方退出
	 * @throws GeneralSecurityException
	 * @throws	IOException
	 * 			网络请求异常
	 */
	public void logout() throws GeneralSecurityException, IOException {
		HttpPost httpPost = new HttpPost(this.serviceUrl);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("METHOD", "logout"));
		try {
			// Sends the stored login key. A reply without a status comma is accepted as success.
			String resultString = sendHttp(httpPost, nvps, this.reqKey);
			if ((resultString == null) || (resultString.trim().equals(""))) {
				throw new GeneralSecurityException("\u9000\u51fa\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5\uff0c\u8bf7\u6838\u5bf9\u8fde\u63a5IP\u548c\u7aef\u53e3\u662f\u5426\u6b63\u786e\u3002");
			}
			int split = resultString.indexOf(",");
			if (split > 0) {
				String result = resultString.substring(0, split);
				if (!RESULT_SUCCESS.equals(result)) {
					if (RESULT_ERROR.equals(result)) {
						throw new GeneralSecurityException(resultString.substring(split + 1));
					}
					throw new GeneralSecurityException("\u9000\u51fa\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5\uff0c\u8bf7\u6838\u5bf9\u8fde\u63a5IP\u548c\u7aef\u53e3\u662f\u5426\u6b63\u786e\uff01");
				} 
			}
		} catch (Exception e) {
			// Any failure in the try block, including the exceptions thrown there, is replaced by
			// one generic message. The exception is swallowed only when its message contains the
			// fragment tested here.
			if (e.getMessage().indexOf("\u7eb3\u7a0e\u8bc6\u522b\u53f7\u65e0\u6548") == -1){ // 忽略纳税识别号无效的异常
				throw new GeneralSecurityException("\u9000\u51fa\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5\uff0c\u8bf7\u6838\u5bf9\u8fde\u63a5IP\u548c\u7aef\u53e3\u662f\u5426\u6b63\u786e!");
			}
		} 
	}
	
	/**
	 * rpc调用
	 * @param serviceUrl 访问路径
	 * @param xml        请求报文
	 * @param nsrsbh     纳税人识别号
	 * @return 返回报文
	 * @throws Exception
	 */
	public String rpc2(String serviceUrl, String xml, String nsrsbh) throws Exception {
		// The 10-minute timeout stays on the instance and also applies to later login, rpc and
		// logout calls.
		this.connectTimeout = 600000;
		
		HttpPost httpPost = new HttpPost(serviceUrl);	
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("METHOD", "rpc"));
		// Identifies the caller by taxpayer ID instead of a login session, so this call needs no
		// prior login.
		nvps.add(new BasicNameValuePair("NSRSBH", nsrsbh));
		if (ToolUtils.isNull(serviceUrl)) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u8bbf\u95ee\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a\u3002");
		}
		if (ToolUtils.isNull(xml)) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u8bf7\u6c42\u62a5\u6587\u4e0d\u80fd\u4e3a\u7a7a\u3002");
		}
		// The request text is sent as DATA without encryption.
		String resultString = sendHttp(httpPost, nvps, xml);
		
		if (ToolUtils.isNull(resultString)) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u8fd4\u56de\u7684\u6570\u636e\u975e\u6cd5\uff0c\u8bf7\u6838\u5bf9\u8fdc\u7a0b\u8bbf\u95ee\u8def\u5f84\u662f\u5426\u6b63\u5e38");
		}
		if (resultString.indexOf("HTTP Status 404") > -1) {
			throw new GeneralSecurityException("\u8fdc\u7a0b\u8c03\u7528\u5f02\u5e38\uff0c\u8bf7\u6838\u5bf9\u8fdc\u7a0b\u8bbf\u95ee\u8def\u5f84\u662f\u5426\u6b63\u786e");
		}
		// Returns the whole reply, including any status prefix, without splitting or decrypting
		// it.
		return resultString;
	}
}
