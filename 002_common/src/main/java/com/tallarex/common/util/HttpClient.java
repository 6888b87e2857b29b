/*
 * Static HTTP helper built around one shared Apache CloseableHttpClient kept in a static field.
 * One of the setters must install a client before any request; otherwise baseExecute throws. Each
 * request method builds a GET, POST or PUT and merges the browser-like base headers with the
 * caller's headers, adding a JSON content type for the json methods. It then hands the request to
 * stringResult or bytesResult, which read the body inside baseExecute while the response is still
 * open. The JSON methods write and parse bodies with the ObjectMapper bean from
 * ApplicationContextUtil, and every IO or parse failure surfaces as a RuntimeException.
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

@SuppressWarnings("unused")
public class HttpClient {

    private final static Logger log = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Null until a setter runs, and replaced as a whole by each setter; all later calls use
     * whatever client is stored here at the time they execute.
     */
    private static CloseableHttpClient closeableHttpClient;

    /**
     * Default headers sent on every request. Merging is by exact key, so a caller key differing
     * only in case, such as "User-Agent", adds a second header instead of replacing this one.
     */
    private final static Map<String, String> baseHeaders = new HashMap<String, String>() {{
        put("connection", "keep-alive");
        put("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.45 Safari/537.36");
        put("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
        put("accept-encoding", "gzip, deflate");
        put("accept-language", "zh-CN,zh;q=0.9,en;q=0.8");
        put("cache-control", "max-age=0");
    }};

    /**
     * Passed last in the json methods, so its content-type overrides any lower-case "content-type"
     * from the caller.
     */
    private final static Map<String, String> jsonHeaders = new HashMap<String, String>() {{
        put("content-type", "application/json");
    }};

    /**
     * Installs a pool of 50 connections, 20 per route, 60-second timeouts and 60-second idle
     * eviction.
     */
    public static void setDefaultCloseableHttpClient() {
        HttpClient.closeableHttpClient = getDefaultCloseableHttpClient();
    }

    public static void setCloseableHttpClient(CloseableHttpClient closeableHttpClient) {
        HttpClient.closeableHttpClient = closeableHttpClient;
    }

    public static void setCloseableHttpClient(Integer maxTotal,             // 连接池最大连接数              (50)
                                              Integer maxPerRoute,          // 单个路由的最大连接数           (20)
                                              Integer socketTimeOut,        // 读取超时时间； 单位毫秒         (60000)
                                              Integer connectTimeout,       // 连接超时时间；  单位毫秒        (60000)
                                              Integer requestTimeout,       // 从连接池获取连接的超时时间；  单位毫秒  (60000)
                                              Integer idleConnections) {    // 闲置连接超时时间； 单位秒       (60)
        HttpClient.closeableHttpClient = getCloseableHttpClient(maxTotal, maxPerRoute, socketTimeOut, connectTimeout, requestTimeout, idleConnections);
    }

    /**
     * The TypeReference overloads keep generic result types such as a list of some class; the
     * Class overloads further down suit plain types.
     */
    public static <T> T jsonGet(String url,  Map<String, String> headerMap, TypeReference<T> type) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeaders(headers(headerMap, jsonHeaders));
        return jsonRequest(httpGet, type);
    }

    public static <T> T jsonPost(String url,  Map<String, String> headerMap, Object obj, TypeReference<T> type) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(headers(headerMap, jsonHeaders));
        httpPost.setEntity(object2JsonEntity(obj));
        return jsonRequest(httpPost, type);
    }

    public static <T> T jsonPut(String url,  Map<String, String> headerMap, Object obj, TypeReference<T> type) {
        HttpPut httpPut = new HttpPut(url);
        httpPut.setHeaders(headers(headerMap, jsonHeaders));
        httpPut.setEntity(object2JsonEntity(obj));
        return jsonRequest(httpPut, type);
    }

    public static <T> T jsonGet(String url,  Map<String, String> headerMap, Class<T> clazz) {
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

    public static <T> T jsonPut(String url,  Map<String, String> headerMap, Object obj, Class<T> clazz) {
        HttpPut httpPut = new HttpPut(url);
        httpPut.setHeaders(headers(headerMap, jsonHeaders));
        httpPut.setEntity(object2JsonEntity(obj));
        return jsonRequest(httpPut, clazz);
    }

    private static HttpEntity object2JsonEntity(Object object) {
        String json;
        try {
            // The mapper is looked up per call, so the application context must already be
            // available. A failure logs the object and rethrows it unchecked.
            json = ApplicationContextUtil.getBean(ObjectMapper.class).writeValueAsString(object);
        } catch (Exception e) {
            log.info("object2Json exception : {}", object);
            throw new RuntimeException(e);
        }
        // The body is UTF-8 text; its content-type header comes from jsonHeaders, not from this
        // entity.
        return new StringEntity(json, "UTF-8");
    }

    public static <T> T jsonRequest(HttpRequestBase httpRequest, TypeReference<T> typeReference) {
        String result = HttpClient.stringResult(httpRequest);
        try {
            // A response with no entity arrives here as "", which Jackson refuses to map, so that
            // case also ends as a RuntimeException.
            return ApplicationContextUtil.getBean(ObjectMapper.class).readValue(result, typeReference);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T jsonRequest(HttpRequestBase httpRequest, Class<T> clazz) {
        String result = HttpClient.stringResult(httpRequest);
        try {
            return ApplicationContextUtil.getBean(ObjectMapper.class).readValue(result, clazz);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // 发送 get 请求
    public static String get(String url) {
        HttpGet httpGet = new HttpGet(url);
        // An empty map leaves only the base headers.
        httpGet.setHeaders(headers(new HashMap<>()));
        return HttpClient.stringResult(httpGet);
    }

    // 发送 get 请求并设置 Header
    public static String get(String url, Map<String, String> headerMap) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeaders(headers(headerMap));
        return HttpClient.stringResult(httpGet);
    }

    public static String post(String url) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeaders(headers(new HashMap<>()));
        // Sends an empty byte body with only the base headers.
        httpRequest.setEntity(new ByteArrayEntity(new byte[0]));
        return HttpClient.stringResult(httpRequest);
    }

    // 发送 post 请求并设置 Header
    public static String post(String url, Map<String, String> headerMap) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(new ByteArrayEntity(new byte[0]));
        return HttpClient.stringResult(httpRequest);
    }

    public static String post(String url, Map<String, String> headerMap, HttpEntity httpEntity) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(httpEntity);
        return HttpClient.stringResult(httpRequest);
    }

    public static String put(String url, Map<String, String> headerMap, HttpEntity httpEntity) {
        HttpPut httpRequest = new HttpPut(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(httpEntity);
        return HttpClient.stringResult(httpRequest);
    }

    public static byte[] bytesGet(String url, Map<String, String> headerMap) {
        HttpGet httpRequest = new HttpGet(url);
        httpRequest.setHeaders(headers(headerMap));
        return HttpClient.bytesResult(httpRequest);
    }

    public static byte[] bytesPost(String url, Map<String, String> headerMap, HttpEntity httpEntity) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(httpEntity);
        return HttpClient.bytesResult(httpRequest);
    }

    public static byte[] bytesPut(String url, Map<String, String> headerMap, HttpEntity httpEntity) {
        HttpPut httpRequest = new HttpPut(url);
        httpRequest.setHeaders(headers(headerMap));
        httpRequest.setEntity(httpEntity);
        return HttpClient.bytesResult(httpRequest);
    }

    // 获取 String 类型的 Response body
    private static String stringResult(HttpRequestBase httpRequest) {
        // The entity is read inside the callback because baseExecute closes the response
        // afterwards. A missing entity gives "", and the status code is not checked, so an error
        // response's body comes back like any other.
        return HttpClient.baseExecute(httpRequest, httpEntity -> {
            try {
                return httpEntity == null ? "" : EntityUtils.toString(httpEntity, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    // 获取 byte[] 类型的 Response body
    private static byte[] bytesResult(HttpRequestBase httpRequest) {
        return HttpClient.baseExecute(httpRequest, httpEntity -> {
            try {
                // Same as stringResult but raw bytes; a missing entity gives an empty array rather
                // than null.
                return httpEntity == null ? new byte[0] : EntityUtils.toByteArray(httpEntity);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static <T> T baseExecute(HttpRequestBase request, Function<HttpEntity, T> callback) {
        // Rejects the call when no client has been installed through one of the setters.
        if (CommonUtil.isEmpty(HttpClient.closeableHttpClient)) {
            throw new RuntimeException("HttpClient can not created");
        }
        // The try closes the response after the callback has fully read the entity, which lets the
        // pooled connection be reused.
        try (CloseableHttpResponse response = closeableHttpClient.execute(request)) {
            return callback.apply(response.getEntity());
        } catch (IOException e) {
            // Only IO failures from execute or close are wrapped here; a RuntimeException thrown
            // by the callback passes through unchanged.
            throw new RuntimeException(e);
        }
    }

    private static CloseableHttpClient getDefaultCloseableHttpClient() {
        return getCloseableHttpClient(50, 20, 60000, 60000, 60000, 60);
    }

    private static CloseableHttpClient getCloseableHttpClient(Integer maxTotal,             // 连接池最大连接数
                                                              Integer maxPerRoute,          // 单个路由的最大连接数
                                                              Integer socketTimeOut,        // 读取超时时间； 单位毫秒
                                                              Integer connectTimeout,       // 连接超时时间； 单位毫秒
                                                              Integer requestTimeout,       // 从连接池获取连接的超时时间； 单位毫秒
                                                              Integer idleConnections) {    // 闲置连接超时时间； 单位秒
        SSLContext sslContext = SSLContexts.createDefault();
        // HTTPS uses the default trust material and default host name verification; plain http
        // uses an ordinary socket.
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", csf)
                .build();
        // maxTotal caps all connections while maxPerRoute caps each host, so with the defaults one
        // host can hold at most 20 of the 50.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        connectionManager.setMaxTotal(maxTotal);
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
        // Sets the read, connect and pool-wait timeouts, and follows redirects even when they
        // revisit a URL.
        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(socketTimeOut)
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(requestTimeout)
                .setRedirectsEnabled(true)
                .setCircularRedirectsAllowed(true)
                .build();
        // The two evict options start a background thread that closes expired connections and
        // those idle longer than idleConnections seconds.
        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .evictExpiredConnections()
                .evictIdleConnections(idleConnections, TimeUnit.SECONDS)
                .build();
    }

    @SafeVarargs
    private static Header[] headers(Map<String, String>... moreHeaderMaps) {
        // A copy, so the shared base map is never changed by caller headers.
        Map<String, String> headerMap = new HashMap<>(baseHeaders);
        if (moreHeaderMaps.length >= 1) {
            for (Map<String, String> moreHeaderMap : moreHeaderMaps) {
                // Maps are applied in argument order and later ones win; maps that
                // CommonUtil.isEmpty reports as empty are skipped.
                if (!CommonUtil.isEmpty(moreHeaderMap)) {
                    headerMap.putAll(moreHeaderMap);
                }
            }
        }
        // Example: 6 base headers plus caller {"authorization": "x"} plus jsonHeaders give 8
        // headers, in HashMap iteration order rather than insertion order.
        Header[] headers = new Header[headerMap.size()];
        int index = 0;
        for (String key : headerMap.keySet()) {
            headers[index] = new BasicHeader(key, headerMap.get(key));
            index++;
        }
        return headers;
    }
}
