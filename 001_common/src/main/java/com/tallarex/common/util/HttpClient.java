/*
 * Wraps one shared, pooled Apache HttpClient behind static GET, POST and PUT helpers that return
 * the body as a string, as bytes or as a JSON-mapped object. A client must be installed through
 * one of the set methods before any request, and baseExecute checks for it on every call. Each
 * request's headers are merged from a browser-like default set, the caller's map and, for JSON
 * calls, a JSON content type. baseExecute runs the request and hands the response entity to a
 * converter before the response is closed. JSON mapping uses the ObjectMapper bean fetched from
 * ApplicationContextUtil on each call.
 */
package com.tallarex.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 多线程池HttpClient工具类
 */
public class HttpClient {

    private final static Logger log = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Static and shared by every call; the setters replace it outright and do not close a client
     * that was already installed.
     */
    private static CloseableHttpClient closeableHttpClient;

    /**
     * These are the starting headers for every request, and all their keys are lowercase. The
     * merge in headers uses a case-sensitive HashMap, so a caller key replaces one of these only
     * when spelled identically; "Accept" would be sent alongside "accept".
     */
    private static final Map<String, String> baseHeaders = new HashMap<String, String>() {{
        put("connection", "keep-alive");
        put("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.45 Safari/537.36");
        put("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
        put("accept-encoding", "gzip, deflate");
        put("accept-language", "zh-CN,zh;q=0.9,en;q=0.8");
        put("cache-control", "max-age=0");
    }};

    /**
     * Merged last in the JSON methods, so it overrides a caller's lowercase content-type.
     */
    private static final Map<String, String> jsonHeaders = new HashMap<String, String>() {{
        put("content-type", "application/json");
    }};

    /**
     * Installs a client with the defaults from getDefaultCloseableHttpClient.
     */
    public static void setDefaultCloseableHttpClient() {
        HttpClient.closeableHttpClient = getDefaultCloseableHttpClient();
    }

    /**
     * Installs a client the caller has already built, as given.
     */
    public static void setCloseableHttpClient(CloseableHttpClient closeableHttpClient) {
        HttpClient.closeableHttpClient = closeableHttpClient;
    }

    /**
     * Same as the default setter but with caller values: the three timeouts are in milliseconds
     * and idleConnections is in seconds.
     */
    public static void setCloseableHttpClient(Integer maxTotal, Integer maxPerRoute, Integer socketTimeOut,
                                              Integer connectTimeout, Integer requestTimeout, Integer idleConnections) {
        HttpClient.closeableHttpClient = getCloseableHttpClient(maxTotal, maxPerRoute, socketTimeOut, connectTimeout, requestTimeout, idleConnections);
    }

    /**
     * The TypeReference overloads keep generic result types such as List<Foo> that a Class cannot
     * express; otherwise they mirror the Class overloads below.
     */
    public static <T> T jsonGet(String url, Map<String, String> headerMap, TypeReference<T> type) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeaders(headers(headerMap, jsonHeaders));
        return jsonRequest(httpGet, type);
    }

    /**
     * The body is serialized before the request runs, so a serialization failure throws without
     * any network call.
     */
    public static <T> T jsonPost(String url, Map<String, String> headerMap, Object obj, TypeReference<T> type) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(headers(headerMap, jsonHeaders));
        httpPost.setEntity(object2JsonEntity(obj));
        return jsonRequest(httpPost, type);
    }

    public static <T> T jsonPut(String url, Map<String, String> headerMap, Object obj, TypeReference<T> type) {
        HttpPut httpPut = new HttpPut(url);
        httpPut.setHeaders(headers(headerMap, jsonHeaders));
        httpPut.setEntity(object2JsonEntity(obj));
        return jsonRequest(httpPut, type);
    }

    public static <T> T jsonGet(String url, Map<String, String> headerMap, Class<T> clazz) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeaders(headers(headerMap, jsonHeaders));
        return jsonRequest(httpGet, clazz);
    }

    public static <T> T jsonPost(String url, Map<String, String> headerMap, Object obj, Class<T> clazz) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(headers(headerMap, jsonHeaders));
        httpPost.setEntity(object2JsonEntity(obj));
        return jsonRequest(httpPost, clazz);
    }

    public static <T> T jsonPut(String url, Map<String, String> headerMap, Object obj, Class<T> clazz) {
        HttpPut httpPut = new HttpPut(url);
        httpPut.setHeaders(headers(headerMap, jsonHeaders));
        httpPut.setEntity(object2JsonEntity(obj));
        return jsonRequest(httpPut, clazz);
    }

    /**
     * If serialization fails, a RuntimeException is thrown and no request is sent.
     */
    private static HttpEntity object2JsonEntity(Object object) {
        String json;
        try {
            json = ApplicationContextUtil.getBean(ObjectMapper.class).writeValueAsString(object);
        } catch (Exception e) {
            log.info("object2Json exception : {}", object);
            throw new RuntimeException(e);
        }
        // The JSON text is encoded as UTF-8, while the request's content-type header comes from
        // jsonHeaders.
        return new StringEntity(json, "UTF-8");
    }

    /**
     * The status code is not inspected: any returned body, error bodies included, goes to the
     * mapper. A body it cannot parse surfaces as a RuntimeException wrapping the IOException.
     */
    public static <T> T jsonRequest(HttpRequestBase httpRequest, TypeReference<T> typeReference) {
        String result = stringResult(httpRequest);
        try {
            return ApplicationContextUtil.getBean(ObjectMapper.class).readValue(result, typeReference);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Class-based counterpart of the method above, with the same parsing and failure rules.
     */
    public static <T> T jsonRequest(HttpRequestBase httpRequest, Class<T> clazz) {
        String result = stringResult(httpRequest);
        try {
            return ApplicationContextUtil.getBean(ObjectMapper.class).readValue(result, clazz);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With an empty caller map, only baseHeaders are sent.
     */
    public static String get(String url) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeaders(headers(new HashMap<>()));
        return stringResult(httpGet);
    }

    public static String get(String url, Map<String, String> headerMap) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeaders(headers(headerMap));
        return stringResult(httpGet);
    }

    public static String post(String url) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeaders(headers(new HashMap<>()));
        // A zero-length entity gives the POST an explicit empty body.
        httpRequest.setEntity(new ByteArrayEntity("".getBytes()));
        return stringResult(httpRequest);
    }

    public static String post(String url, Map<String, String> headerMap) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(new ByteArrayEntity("".getBytes()));
        return stringResult(httpRequest);
    }

    public static String post(String url, Map<String, String> headerMap, HttpEntity httpEntity) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(httpEntity);
        return stringResult(httpRequest);
    }

    public static String put(String url, Map<String, String> headerMap, HttpEntity httpEntity) {
        HttpPut httpRequest = new HttpPut(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(httpEntity);
        return stringResult(httpRequest);
    }

    /**
     * The byte variants skip charset decoding, so they suit binary bodies.
     */
    public static byte[] bytesGet(String url, Map<String, String> headerMap) {
        HttpGet httpRequest = new HttpGet(url);
        httpRequest.setHeaders(headers(headerMap));
        return bytesResult(httpRequest);
    }

    public static byte[] bytesPost(String url, Map<String, String> headerMap, HttpEntity httpEntity) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(httpEntity);
        return bytesResult(httpRequest);
    }

    public static byte[] bytesPut(String url, Map<String, String> headerMap, HttpEntity httpEntity) {
        HttpPut httpRequest = new HttpPut(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(httpEntity);
        return bytesResult(httpRequest);
    }

    private static String stringResult(HttpRequestBase httpRequest) {
        return baseExecute(httpRequest, httpEntity -> {
            try {
                // A response with no entity yields an empty string; otherwise the body is decoded
                // with the charset the response declares, or with UTF-8 when it declares none.
                return httpEntity == null ? "" : EntityUtils.toString(httpEntity, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static byte[] bytesResult(HttpRequestBase httpRequest) {
        return baseExecute(httpRequest, httpEntity -> {
            try {
                // A missing entity yields an empty array rather than null.
                return httpEntity == null ? new byte[0] : EntityUtils.toByteArray(httpEntity);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The callback runs while the response is still open, and try-with-resources closes the
     * response afterwards, releasing its connection. The callback must therefore read the whole
     * body itself and must not let the entity escape.
     */
    private static <T> T baseExecute(HttpRequestBase request, Function<HttpEntity ,T> callback) {
        // The client is installed only by the setters, so this guard runs on every request.
        if (CommonUtil.isEmpty(closeableHttpClient)) {
            throw new RuntimeException("HttpClient can not created");
        }
        // 发起请求
        try (CloseableHttpResponse response = closeableHttpClient.execute(request)) {
            // 获取返回对象
            return callback.apply(response.getEntity());
        } catch (IOException e) {
            // I/O failures from execute or from closing the response become an unchecked
            // RuntimeException, so callers never see checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private static CloseableHttpClient getDefaultCloseableHttpClient() {
        // The defaults are 50 pooled connections in total and 20 per route. Socket, connect and
        // pool-lease timeouts are each 60000 ms, and idle connections are evicted after 60
        // seconds.
        return getCloseableHttpClient(50, 20, 60000, 60000, 60000, 60);
    }

    /**
     * Only the http and https schemes are registered. Redirects are followed, circular ones
     * included. Background eviction closes expired connections as well as those idle for longer
     * than idleConnections seconds.
     */
    private static CloseableHttpClient getCloseableHttpClient(Integer maxTotal, Integer maxPerRoute, Integer socketTimeOut,
                                                              Integer connectTimeout, Integer requestTimeout, Integer idleConnections) {
        // 使用默认的证书和主机名校验
        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);
        // 注册访问协议相关的Socket工厂
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", csf)
                .build();
        // 创建httpClient连接池
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        // 设置最大的连接数
        connectionManager.setMaxTotal(maxTotal);
        // 同路由并发数
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
        // 配置请求信息
        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(socketTimeOut)
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(requestTimeout)
                .setRedirectsEnabled(true)
                .setCircularRedirectsAllowed(true)
                .build();
        // 创建httpClient
        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .evictExpiredConnections()
                .evictIdleConnections(idleConnections, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Merge order matters: baseHeaders come first, then each map in argument order, with later
     * keys overwriting earlier ones; maps that CommonUtil.isEmpty flags are skipped. For example,
     * headers(m, jsonHeaders), where m holds content-type text/plain, sends application/json.
     */
    @SafeVarargs
    private static Header[] headers(Map<String, String>... moreHeaderMaps) {
        // baseHeaders
        Map<String, String> headerMap = new HashMap<>(baseHeaders);
        // moreHeaderMap for
        if (moreHeaderMaps.length >= 1) {
            for (Map<String, String> moreHeaderMap : moreHeaderMaps) {
                if (!CommonUtil.isEmpty(moreHeaderMap)) {
                    headerMap.putAll(moreHeaderMap);
                }
            }
        }
        // result
        Header[] headers = new Header[headerMap.size()];
        // for
        int index=0;
        // The array is sized to the merged map, so each key yields one header. HashMap iteration
        // order is unspecified, so header order on the wire is not fixed.
        for (String key : headerMap.keySet()) {
            headers[index] = new BasicHeader(key, headerMap.get(key));
            index++;
        }
        // return
        return headers;
    }

}
