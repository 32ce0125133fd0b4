/*
 * Talks to a remote form-post service in a login-then-call session. login posts METHOD=login with
 * a key built from the tax number and secret, decrypts the reply, and keeps the session key,
 * reqKey and URL on the instance. rpc then sends encrypted payloads using that state, so login
 * must run before rpc or logout. Every request goes through sendHttp, which appends the DATA
 * field, applies timeout and proxy settings, picks plain or SSL transport, and turns transport
 * failures into GeneralSecurityException. Replies are parsed as a status word, a comma, then a
 * payload. When rpc receives a timeout status, reConnect logs in again and repeats the call.
 */
package com.miribex.baiwangcloud.client;

import com.miribex.baiwangcloud.common.HttpClientUtil;
import com.miribex.baiwangcloud.common.Security;
import com.miribex.baiwangcloud.utils.StringUtil;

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
 * Each instance carries one session's keys and URL, and a new login overwrites them.
 */
public class MiribexCouldAPIClient {

    /**
     * Used both to form-encode request fields and to decode response bodies.
     */
    private static String charsetName = "UTF-8";
    /**
     * Session key taken from the first field of the decrypted login reply; rpc encrypts requests
     * and decrypts replies with it, and reConnect replaces it.
     */
    private String couldKey = null;
    /**
     * Login credential sent as DATA for login, logout and re-login, and placed before '@' in every
     * encrypted rpc payload.
     */
    private String reqKey = null;

    private String serviceUrl = null;
    /**
     * Secret saved on successful login so that reConnect can decrypt a fresh login reply.
     */
    private String jrmkey = null;
    /**
     * Milliseconds, applied as both the connect timeout and the socket-read timeout; rpc2 raises
     * it to 600000 for the rest of the instance's life.
     */
    private int connectTimeout = 60000;
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_ERROR = "error";
    private static final String RESULT_TIMEOUT = "timeout";
    /**
     * Chooses SSL transport in sendHttp and fixes the URL scheme that login insists on.
     */
    private boolean isHttps = false;

    private String proxyHost = null;
    /**
     * Only read when proxyHost is non-empty.
     */
    private int proxyPort = 0;

    /**
     * Counts re-logins triggered by timeout replies; login and every successful rpc reset it to 0.
     */
    private volatile int connectionCount = 0;


    public MiribexCouldAPIClient() {

    }

    public MiribexCouldAPIClient(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getCouldKey() {
        return couldKey;
    }

    /**
     * 1.登录
     * 2.调用
     * 3.断开（无动作，本地保存单次登录申请的cloud_key,reqKey,serviceUrl）
     *
     * @param args
     */
    public static void main(String[] args) {
        // Shows the order of calls: login first, then rpc on the same instance.
        MiribexCouldAPIClient cli = new MiribexCouldAPIClient();

        String account = "000000000000000";
        String jrmkey = "YOUR_JRM_KEY";

        String serviceUrl = "http://api.example/api/service/bwapi";

        try {
            String xml = "<?xml version=";
            cli.login(serviceUrl, account, jrmkey);
            System.out.println("登录成功！");

            String result = cli.rpc(xml);
            System.out.println("---" + result);
        } catch (Exception e) {
            System.out.println(">>>>>>" + e.getMessage());
            e.printStackTrace();
        }

    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setHttps(boolean isHttps) {

        this.isHttps = isHttps;

    }

    public void setProxy(String host, int port) {
        this.proxyHost = host;
        this.proxyPort = port;

    }

    /**
     * 企业通登录函数
     *
     * @param serviceUrl 服务访问地址
     * @param nsrsbh     客户税号
     * @param jrmkey     密钥
     */
    public void login(String serviceUrl, String nsrsbh, String jrmkey) throws Exception {

        String httpType = this.isHttps ? "https" : "http:";
        String sentUrlType = serviceUrl.substring(0, 5);

        if (serviceUrl != null && !sentUrlType.toLowerCase().equals(httpType)) {

            throw new GeneralSecurityException("输入的地址与设置的HTTP协议不一致！");

        }
        String ret = "";
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        HttpPost httppost = new HttpPost(serviceUrl);
        //method
        formParams.add(new BasicNameValuePair("METHOD", "login"));
        // Kept on the instance because logout, rpc and reConnect all reuse it.
        this.reqKey = StringUtil.getLoginKey(nsrsbh, jrmkey);
        //data
        String data = sendHttp(httppost, formParams, this.reqKey);
        if (data == null || data.trim().equals("")) {
            throw new GeneralSecurityException("登录异常，返回的数据非法，请核对连接IP和端口是否正确");
        } else {
            // Replies have the form status,payload, and a comma at position 0 or no comma at all
            // counts as malformed. For example, "success,AbC" gives index 7, status "success" and
            // payload "AbC".
            int index = data.indexOf(",");
            if (index > 0) {
                String result = data.substring(0, index);
                if (RESULT_SUCCESS.equals(result)) {

                    this.jrmkey = jrmkey;
                    ret = data.substring(index + 1);
                    // The login payload is decrypted with the secret as normalised by processKey,
                    // not with the raw secret.
                    ret = Security.decrypt(ret, processKey(jrmkey));
                    String[] info = ret.split(",");
                    // Exactly two comma-separated fields are required, but only the first is kept,
                    // as the session key.
                    if (info == null || info.length != 2) {
                        throw new GeneralSecurityException("登录异常，返回的数据非法");
                    }
                    this.couldKey = info[0];
                    this.serviceUrl = serviceUrl;
                    // A fresh login clears any retry count left over from earlier timeouts.
                    this.connectionCount = 0;

                } else if (RESULT_ERROR.equals(result)) {
                    //以系统级错误返回
                    throw new GeneralSecurityException(data.substring(index + 1));
                } else {
                    throw new GeneralSecurityException("登录异常，返回的数据非法，请核对连接IP和端口是否正确");
                }
            } else {
                throw new GeneralSecurityException("登录异常，返回的数据非法，请核对连接IP和端口是否正确");
            }
        }


    }

    /**
     * Appends DATA to the caller's formParams list, so each call changes that list, and reConnect
     * depends on clearing it before reuse. Returns the body as UTF-8 text, or an empty string when
     * the response has no entity.
     */
    private String sendHttp(HttpPost httppost, List<NameValuePair> formParams, String dataInfo) throws Exception {

        String result = "";
        HttpEntity resEntity = null;

        long beginTime = 0L;

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;

        try {
            //设置超时
            RequestConfig requestConfig = null;
            // Without a proxy host the request goes direct; both branches use connectTimeout for
            // connecting and for reading.
            if (StringUtil.isEmpty(this.proxyHost)) {
                requestConfig = RequestConfig.custom().setSocketTimeout(connectTimeout).setConnectTimeout(connectTimeout).build();
            } else {
                HttpHost proxy = new HttpHost(this.proxyHost, this.proxyPort);
                requestConfig = RequestConfig.custom().setProxy(proxy).setSocketTimeout(connectTimeout).setConnectTimeout(connectTimeout).build();
            }

            httppost.setConfig(requestConfig);
            //data
            formParams.add(new BasicNameValuePair("DATA", dataInfo));

            httppost.setEntity(new UrlEncodedFormEntity(formParams, MiribexCouldAPIClient.charsetName));
            beginTime = System.currentTimeMillis();
            // In SSL mode HttpClientUtil.createSSLClient executes the request and returns the
            // entity, and the finally block leaves its resources alone. In plain mode a default
            // client is created for each call and closed in the finally block.
            if (this.isHttps) {
                resEntity = HttpClientUtil.createSSLClient(httppost);
            } else {
                httpclient = HttpClients.createDefault();
                response = httpclient.execute(httppost);
                resEntity = response.getEntity();
            }
            if (resEntity != null) {
                result = EntityUtils.toString(resEntity, MiribexCouldAPIClient.charsetName);
            }
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            // Failure messages are matched as text: "Connection reset" must match exactly, while
            // the other two only need to appear somewhere in the message. Anything else is
            // rethrown with its own message.
            if ("Connection reset".equals(e.getMessage())) {
                throw new GeneralSecurityException("系统通讯故障,请检查网络是否正常!");
            } else if (e.getMessage().contains("Unrecognized SSL message")) {
                e.printStackTrace();
                throw new GeneralSecurityException("https不可用！");
            } else if (e.getMessage().contains("Read timed out")) {
                System.out.println(beginTime - endTime);
                throw new GeneralSecurityException("读取超过最大的设置时间！");
            } else {
                throw new GeneralSecurityException(e.getMessage());
            }
        } finally {
            if (!this.isHttps) {
                if (response != null) {
                    response.close();
                }
                if (httpclient != null) {
                    httpclient.close();
                }
            }


        }

        return result;
    }

    /**
     * Normalises the secret to eight characters for decryption. Longer values are cut, so
     * "abcdefghij" becomes "abcdefgh". Shorter ones are right-padded with '0', so "abc" becomes
     * "abc00000". Null gets a fixed default.
     */
    private String processKey(String jrmkey) {
        String result = null;
        if (jrmkey == null) {
            result = "000000";
        } else if (jrmkey.length() > 8) {
            result = jrmkey.substring(0, 8);

        } else if (jrmkey.length() < 8) {
            result = jrmkey;
            while (result.length() < 8) {
                result += "0";
            }
        } else {
            result = jrmkey;
        }
        return result;
    }

    /**
     * Needs a prior login, because it reads the serviceUrl, reqKey and couldKey set there. DATA is
     * reqKey, then '@', then head encrypted with couldKey.
     */
    public String rpc(String head) throws Exception {
        String ret = "";
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        HttpPost httppost = new HttpPost(this.serviceUrl);
        //method
        formParams.add(new BasicNameValuePair("METHOD", "rpc"));
        //data
        String data = sendHttp(httppost, formParams, this.reqKey + "@" + Security.encrypt(head, this.couldKey));
        if (data == null || data.trim().equals("")) {
            throw new GeneralSecurityException("远程调用异常，返回的数据非法，请核对连接IP和端口是否正确");
        } else {
            int index = data.indexOf(",");
            if (index > 0) {
                String result = data.substring(0, index);
                if (RESULT_SUCCESS.equals(result)) {
                    ret = data.substring(index + 1);
                    ret = Security.decrypt(ret, this.couldKey);
                    this.connectionCount = 0;

                } else if (RESULT_ERROR.equals(result)) {
                    //以系统级错误返回
                    throw new GeneralSecurityException(data.substring(index + 1));
                } else if (RESULT_TIMEOUT.equals(result)) {
                    //超时后重新登录并重试，最多3次
                    if (this.connectionCount == 3) {
                        throw new GeneralSecurityException("系统通讯故障,请检查网络是否正常");
                    }
                    try {
                        // Waits one second before logging in again; an interrupt is ignored and
                        // the retry goes ahead.
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                    // The counter is shared across the recursion rpc, reConnect, rpc. Successive
                    // timeouts raise it to 1, 2 and 3, and a fourth consecutive timeout finds 3
                    // and throws, so one call makes at most three re-logins. The same httppost and
                    // formParams are handed on for reuse.
                    this.connectionCount++;
                    ret = reConnect(formParams, httppost, head);

                } else {
                    throw new GeneralSecurityException("远程调用异常，返回的数据非法，请核对连接IP和端口是否正确");
                }
            } else {
                // Unlike login, a reply without a usable comma gives null here rather than an
                // exception.
                return null;
            }
        }

        return ret;

    }

    /**
     * Re-runs the login exchange on the request objects rpc already used. On success it calls rpc
     * again, so the same head is encrypted with the new session key.
     */
    private String reConnect(List<NameValuePair> formParams, HttpPost httppost, String head) throws Exception {
        //重新登录获取couldKey，再重新调用
        String ret = "";
        // The list still holds the previous METHOD and DATA pairs; clearing it stops them from
        // being sent again alongside the login fields.
        formParams.clear();
        formParams.add(new BasicNameValuePair("METHOD", "login"));
        String data = sendHttp(httppost, formParams, this.reqKey);
        if (data == null || data.trim().equals("")) {
            throw new GeneralSecurityException("登录异常，返回的数据非法，请核对连接IP和端口是否正确");
        } else {
            int index = data.indexOf(",");
            if (index > 0) {
                String result = data.substring(0, index);
                if (RESULT_SUCCESS.equals(result)) {

                    ret = data.substring(index + 1);
                    // Writes the normalised secret back into the field; normalising an
                    // eight-character value again leaves it unchanged.
                    this.jrmkey = processKey(this.jrmkey);
                    ret = Security.decrypt(ret, this.jrmkey);
                    String[] info = ret.split(",");
                    if (info == null || info.length != 2) {
                        throw new GeneralSecurityException("登录异常，返回的数据非法");
                    }
                    // Only couldKey is refreshed here; reqKey and serviceUrl stay as they were.
                    this.couldKey = info[0];
                    ret = rpc(head);

                } else if (RESULT_ERROR.equals(result)) {
                    //以系统级错误返回
                    throw new GeneralSecurityException(data.substring(index + 1));
                } else {
                    throw new GeneralSecurityException("登录异常，返回的数据非法，请核对连接IP和端口是否正确");
                }
            } else {
                throw new GeneralSecurityException("登录异常，返回的数据非法，请核对连接IP和端口是否正确");
            }
        }

        return ret;
    }

    /**
     * Sends METHOD=logout with reqKey. A success reply changes no local state, and a reply without
     * a comma returns quietly.
     */
    public void logout() throws GeneralSecurityException, IOException {

        HttpPost httppost = new HttpPost(this.serviceUrl);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("METHOD", "logout"));
        String data = null;
        try {
            data = sendHttp(httppost, formParams, this.reqKey);
            if (data == null || data.trim().equals("")) {
                throw new GeneralSecurityException("退出异常，返回的数据非法，请核对连接IP和端口是否正确");

            } else {
                int index = data.indexOf(",");
                if (index > 0) {
                    String result = data.substring(0, index);
                    if (RESULT_SUCCESS.equals(result)) {
                    } else if (RESULT_ERROR.equals(result)) {
                        //以系统级错误返回
                        throw new GeneralSecurityException(data.substring(index + 1));
                    } else {
                        throw new GeneralSecurityException("退出异常，返回的数据非法，请核对连接IP和端口是否正确");
                    }
                }
            }
        } catch (Exception e) {
            // Every failure in the block, including the server's own error text thrown above, is
            // replaced by the same generic message.
            throw new GeneralSecurityException("退出异常，返回的数据非法，请核对连接IP和端口是否正确");
        }

    }

    /**
     * 远程调用，报文完全自定义，无需使用平台的模板
     *
     * @param serviceUrl 远程访问地址
     * @param head       报文
     * @param nsrsbh     税号
     * @return
     * @throws Exception
     */
    public String rpc2(String serviceUrl, String head, String nsrsbh) throws Exception {
        String ret = "";
        // Changes the timeout on the instance itself, so later login, rpc and logout calls also
        // wait up to ten minutes.
        this.connectTimeout = 600000;
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        HttpPost httppost = new HttpPost(serviceUrl);
        //method
        formParams.add(new BasicNameValuePair("METHOD", "rpc"));
        //data

        formParams.add(new BasicNameValuePair("NSRSBH", nsrsbh));


        // head is sent as plain DATA together with NSRSBH, without encryption or session keys, so
        // no login is needed. The reply is returned as received, without splitting off a status.
        String data = sendHttp(httppost, formParams, head);

        if (data == null || data.trim().equals("")) {
            throw new GeneralSecurityException("远程调用异常，返回的数据非法，请核对远程访问路径是否正常");
        } else {
            ret = data;
        }
        return ret;
    }

}
