/*
 * Produces everything needed to PUT one object into a bucket: an object path, a URL on the
 * bucket's host and signed headers. privatePutParams and publicPutParams each choose a content
 * type and an ACL, then hand off to uploadParams. uploadParams derives the path, takes a single
 * GMT date and signs a string built from method, content type, date, ACL header and path with
 * HMAC-SHA1. It packs the results into FileUploadParams. Subclasses supply the ACL header name and
 * authorization label, which both the signed string and the headers read.
 */
package com.tallarex.common.util;

import com.tallarex.common.FileUploadParams;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;

import javax.activation.MimetypesFileTypeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class BaseClient {

    protected final String bucket;
    protected final String endPoint;
    protected final String accessKey;
    protected final String accessSecret;
    /**
     * Not set here: each subclass constructor assigns both fields, and the signed string, the
     * header map and the Authorization value all read them.
     */
    protected String ACL_HEADER_KEY;
    protected String AZT_LABEL;

    /**
     * os签名算法名称
     */
    private static final String ALGORITHM_NAME = "HmacSHA1";
    /**
     * 编码格式
     */
    private static final String ENCODING = "UTF-8";

    public BaseClient(String endPoint, String bucket, String accessKey, String accessSecret) {
        this.endPoint = endPoint;
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
        this.bucket = bucket;
    }

    /**
     * The content type comes only from the default MIME map by file name, so an extension the map
     * does not know gets its fallback type.
     */
    public FileUploadParams privatePutParams(String fileName, String prefix) {
        String contentType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
        return uploadParams("private", prefix, fileName, contentType);
    }

    public FileUploadParams publicPutParams(String fileName, String prefix) {
        // The .png check is case-sensitive, so "a.PNG" misses it and goes to the MIME map lookup
        // instead.
        String contentType = fileName.endsWith(".png") ? "image/png" :
                MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
        return uploadParams("public-read", prefix, fileName, contentType);
    }

    private FileUploadParams uploadParams(String acl, String prefix, String fileName, String contentType) {
        // The path, date, content type and ACL are each computed once, so the signed string and
        // the headers below carry exactly the same values.
        String uri = buildSourceUri(prefix, fileName);
        // Date
        String date = getDate();
        String signature = putSignature(acl, contentType, date, uri);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Host", getHost());
        headerMap.put("Date", date);
        headerMap.put("Authorization", getAuthorization(signature));
        // The ACL goes out under the subclass's header name, matching the ACL line inside the
        // signed string.
        headerMap.put(ACL_HEADER_KEY, acl);
        headerMap.put("Content-Type", contentType);
        // params
        FileUploadParams params = new FileUploadParams();
        params.setHeaders(headerMap);
        params.setUri(uri);
        params.setUrl(getUrl(uri));
        params.setMethod("PUT");
        return params;
    }

    /**
     * The lines are joined by \n: method, an empty second line, content type, date, ACL header and
     * value, then /bucket plus path. For example, with acl private, type image/png, bucket b and
     * path /p/x.png under OBSClient, the last two lines are x-obs-acl:private and /b/p/x.png.
     */
    protected String putSignature(String acl, String contentType, String dateValue, String resourceUri) {
        String target = new StringBuilder()
                .append("PUT").append("\n")
                .append("").append("\n")
                .append(contentType).append("\n")
                .append(dateValue).append("\n")
                .append(ACL_HEADER_KEY).append(":").append(acl).append("\n")
                .append("/").append(bucket).append(resourceUri)
                .toString();
        return sign(accessSecret, target);
    }

    protected String getHost() {
        String endPoint = this.endPoint.startsWith("http") ? this.endPoint.substring(this.endPoint.indexOf("://") + 3) : this.endPoint;
        return bucket + "." + endPoint;
    }

    protected String getUrl(String uri) {
        // The URL always uses https, whatever scheme the endPoint had.
        return "https://" + getHost() + uri;
    }

    protected String getAuthorization(String signature) {
        // The result is label, space, accessKey, colon, signature; for example, OSSClient gives
        // "OSS key:sig".
        return AZT_LABEL + " " + accessKey + ":" + signature;
    }

    /**
     * 组装资源地址（类似/profile/bookshelf/2021/12/2416f349-59c1-42f4-80af-87b9eb865d9e.txt）
     */
    protected String buildSourceUri(String prefix, String fileName) {
        // prefix
        prefix = prefix.startsWith("/") ? prefix.substring(1) : prefix;
        // A prefix containing a dot is taken as the full object path and fileName is ignored.
        // Otherwise the path is /prefix/<year>/<month>/<uuid><ext>, with the extension lowercased.
        // In that case a fileName without a dot gets no extension.
        if(prefix.contains(".")) {
            // At most one leading slash was removed above, so both "/docs/a.txt" and "docs/a.txt"
            // give "/docs/a.txt".
            return "/" + prefix;
        }
        // suffixFormat
        String suffixFormat = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")).toLowerCase() : "";
        // date split
        String[] dateSplit = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).split("-");
        // build uri
        return "/" + prefix + "/" +
                dateSplit[0] + "/" +
                dateSplit[1] + "/" +
                UUID.randomUUID() +
                suffixFormat;
    }

    /**
     * 获取日期（Date）
     * @return Date
     */
    protected String getDate() {
        // 格林威治时间
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        // A fixed zero-offset zone makes the output GMT whatever the JVM default is, while the
        // year and month folders in buildSourceUri use the default zone. A fresh formatter on each
        // call avoids sharing SimpleDateFormat across threads.
        SimpleTimeZone tz = new SimpleTimeZone(0, "Out Timezone");
        dateFormat.setTimeZone(tz);
        // The zone suffix is appended by hand because the pattern has no zone field.
        return dateFormat.format(new Date()) + " GMT";
    }

    /**
     * AccessSecret加密
     */
    private String sign(String accessSecret, String target) {
        try {
            // The MAC is HMAC-SHA1 keyed with the UTF-8 bytes of accessSecret; its 20 bytes
            // Base64-encode to a 28-character signature.
            Mac mac = Mac.getInstance(ALGORITHM_NAME);
            mac.init(new SecretKeySpec(accessSecret.getBytes(ENCODING), ALGORITHM_NAME));
            byte[] signData = mac.doFinal(target.getBytes(ENCODING));
            return Base64.getEncoder().encodeToString(signData);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
            // Checked failures become an IllegalArgumentException whose message is the original
            // exception's toString; the original is not attached as a cause.
            throw new IllegalArgumentException(e.toString());
        }
    }
}
