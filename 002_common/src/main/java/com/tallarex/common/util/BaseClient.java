/*
 * Builds the parameters for a signed PUT upload to a bucket-style object store, so a caller can
 * send the file itself. Each public entry point picks a content type and an ACL value, then both
 * go through uploadParams. uploadParams makes one object path and one GMT date, and feeds those
 * same values both into the HMAC-SHA1 signature and into the Host, Date, Authorization, ACL and
 * Content-Type headers. The headers are packed into a FileUploadParams together with the full
 * https URL.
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
     * Used both as a header name and inside the signed string, so the ACL header that is sent and
     * the one that is signed always agree.
     */
    protected String ACL_HEADER_KEY;

    /**
     * Scheme word placed before the access key in the Authorization value, giving "<label>
     * <accessKey>:<signature>".
     */
    protected String AZT_LABEL;

    private static final String ALGORITHM_NAME = "HmacSHA1";

    private static final String ENCODING = "UTF-8";

    public BaseClient(String endPoint, String bucket, String accessKey, String accessSecret) {
        this.endPoint = endPoint;
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
        this.bucket = bucket;
    }

    public FileUploadParams privatePutParams(String fileName, String prefix) {
        String contentType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
        return uploadParams("private", prefix, fileName, contentType);
    }

    public FileUploadParams publicPutParams(String fileName, String prefix) {
        // ".png" is mapped explicitly; other names go to the default MIME map, which returns
        // application/octet-stream for unknown extensions.
        String contentType = fileName.endsWith(".png") ? "image/png" : MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
        return uploadParams("public-read", prefix, fileName, contentType);
    }

    private FileUploadParams uploadParams(String acl, String prefix, String fileName, String contentType) {
        String uri = buildSourceUri(prefix, fileName);
        // The date is taken once and reused for the signature and the Date header; taking it twice
        // could straddle a second boundary and make the two differ.
        String date = getDate();
        String signature = putSignature(acl, contentType, date, uri);
        // format headers
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Host", getHost());
        headerMap.put("Date", date);
        headerMap.put("Authorization", getAuthorization(signature));
        headerMap.put(ACL_HEADER_KEY, acl);
        headerMap.put("Content-Type", contentType);

        FileUploadParams params = new FileUploadParams();
        params.setHeaders(headerMap);
        params.setUri(uri);
        params.setUrl(getUrl(uri));
        params.setMethod("PUT");
        return params;
    }

    protected String putSignature(String acl, String contentType, String dateValue, String resourceUri) {
        // Example: acl "public-read", type "image/png" and uri "/a/b.png" sign
        // "PUT\n\nimage/png\n<date>\n<key>:public-read\n/<bucket>/a/b.png", with an empty second
        // field.
        String target = "PUT" + "\n\n" + contentType + "\n" + dateValue + "\n" + ACL_HEADER_KEY + ":" + acl + "\n" + "/" + bucket + resourceUri;
        return sign(accessSecret, target);
    }

    protected String getHost() {
        String endPoint = this.endPoint.startsWith("http") ? this.endPoint.substring(this.endPoint.indexOf("://") + 3) : this.endPoint;
        return bucket + "." + endPoint;
    }

    protected String getUrl(String uri) {
        // The URL is always https, whatever scheme the endpoint was given with.
        return "https://" + getHost() + uri;
    }

    protected String getAuthorization(String signature) {
        return AZT_LABEL + " " + accessKey + ":" + signature;
    }

    protected String buildSourceUri(String prefix, String fileName) {
        prefix = prefix.startsWith("/") ? prefix.substring(1) : prefix;
        // A prefix containing a dot is taken as the full object path and fileName is ignored, so
        // "/img/a.png" stays "/img/a.png".
        if (prefix.contains(".")) {
            return "/" + prefix;
        }
        // A fileName without a dot gets no suffix.
        String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")).toLowerCase() : "";
        // Uses the JVM default time zone. For example, prefix "avatars" with "Photo.PNG" gives
        // "/avatars/<year>/<month>/<random uuid>.png", with the suffix lower-cased.
        String[] dateSplit = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).split("-");
        return "/" + prefix + "/" + dateSplit[0] + "/" + dateSplit[1] + "/" + UUID.randomUUID() + suffix;
    }

    protected String getDate() {
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        SimpleTimeZone tz = new SimpleTimeZone(0, "Out Timezone");
        dateFormat.setTimeZone(tz);
        // The English locale keeps day and month names independent of the JVM locale, and the
        // zero-offset zone makes the appended " GMT" true.
        return dateFormat.format(new Date()) + " GMT";
    }

    private String sign(String accessSecret, String target) {
        try {
            // A new Mac is made per call, so concurrent uploads share no MAC state. The 20-byte
            // digest encodes to 28 Base64 characters.
            Mac mac = Mac.getInstance(BaseClient.ALGORITHM_NAME);
            mac.init(new SecretKeySpec(accessSecret.getBytes(BaseClient.ENCODING), BaseClient.ALGORITHM_NAME));
            byte[] signData = mac.doFinal(target.getBytes(BaseClient.ENCODING));
            return Base64.getEncoder().encodeToString(signData);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
            // The checked crypto and encoding exceptions become unchecked, so callers of the
            // upload methods need no throws clause.
            throw new IllegalArgumentException(e.toString());
        }
    }
}
