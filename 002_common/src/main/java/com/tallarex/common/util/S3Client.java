/*
 * Builds the headers, URI, URL and method for a PUT upload to an S3-style store and signs them
 * with AWS Signature Version 4. The public and private entry points pick an ACL and content type,
 * then uploadParams fills the header map from one timestamp. calculateSignature turns those
 * headers into a canonical request, then a string to sign, then an HMAC with a key derived from
 * the secret, and the result is added as the Authorization header. The signed header list in
 * AuthorizationTemp and the header lines in canonicalRequest must name the same headers in the
 * same alphabetical order.
 */
package com.tallarex.common.util;

import com.tallarex.common.FileUploadParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.activation.MimetypesFileTypeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class S3Client {

    private static final String HMACAlgorithm = "AWS4-HMAC-SHA256";
    private static final String Aws4Request = "aws4_request";

    private static final String ServiceName = "s3";
    private static final String AclHeaderName = "x-amz-acl";

    private static final String AztLabel = "AWS";
    private static final String StorageClass = "REDUCED_REDUNDANCY";

    /**
     * The placeholders are filled in order with the access key, the yyyyMMdd scope date, the
     * region and the hex signature. Content-Type is not in SignedHeaders, so it can change without
     * breaking the signature.
     */
    private static final String AuthorizationTemp =
        HMACAlgorithm + " Credential=%s/%s/%s/"+ ServiceName + "/" + Aws4Request + ",SignedHeaders=" +
            "date;host;x-amz-acl;x-amz-content-sha256;x-amz-date;x-amz-storage-class" +
            ",Signature=%s";

    private final String endPoint;
    private final String bucket;
    private final String region;
    private final String accessKey;
    private final String accessSecret;

    public S3Client(String endPoint, String bucket, String region, String accessKey, String accessSecret) {
        this.endPoint = endPoint;
        this.bucket = bucket;
        this.region = region;
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
    }

    /**
     * Only a lowercase ".png" ending is forced to image/png. Any other name, including ".PNG",
     * goes to the default MIME map.
     */
    public FileUploadParams publicPutParams(String fileName, String prefix) {
        String contentType;
        if (fileName.endsWith(".png")) {
            contentType = "image/png";
        } else {
            contentType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
        }
        return uploadParams("public-read", prefix, fileName, contentType);
    }

    /**
     * Same as the public path except for the private ACL, and there is no special case for ".png".
     */
    public FileUploadParams privatePutParams(String fileName, String prefix) {
        String contentType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
        return uploadParams("private", prefix, fileName, contentType);
    }

    private FileUploadParams uploadParams(String acl, String prefix, String fileName, String contentType) {
        // One Date feeds both Date and x-amz-date, so the two headers and the credential scope
        // date always agree even across a second boundary.
        Date date = new Date();
        // create header Map
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Host", getHost());
        headerMap.put("Date", getDate(date));
        // The body is not hashed, so these params can be made before the file content is known.
        // The same literal is the last line of the canonical request.
        headerMap.put("x-amz-content-sha256", "UNSIGNED-PAYLOAD");
        headerMap.put("x-amz-date", getAmzDate(date));
        headerMap.put("x-amz-storage-class", StorageClass);
        headerMap.put(AclHeaderName, acl);
        headerMap.put("Content-Type", contentType);
        // create FileUploadParams
        FileUploadParams params = new FileUploadParams();
        params.setHeaders(headerMap);
        params.setUri(buildSourceUri(prefix, fileName));
        // The URL is path-style, with the bucket as the first path segment. canonicalRequest
        // rebuilds "/" + bucket + uri separately, so the two must stay in step.
        params.setUrl("https://" + getHost() + "/" + bucket + params.getUri());
        params.setMethod("PUT");
        // sign string
        String calculateSignature = calculateSignature(params);
        // curDate
        String curDate = params.getHeaders().get("x-amz-date").substring(0, 8);
        // Authorization
        String authorization = String.format(AuthorizationTemp, this.accessKey, curDate, region, calculateSignature);
        // This is added only after signing, so Authorization is never part of the canonical
        // request.
        params.getHeaders().put("Authorization", authorization);
        System.out.println(params);
        return params;
    }

    /**
     * The parts are the method, the canonical URI, an empty query line, the lowercase "name:value"
     * lines for the six signed headers, a blank line, the signed header list and the payload hash.
     * The URI is used as built, without percent-encoding.
     */
    private String canonicalRequest(FileUploadParams uploadParams) {
        String canonicalRequest = uploadParams.getMethod() + "\n" +
                // canonical uri
                "/" + bucket + uploadParams.getUri() + "\n" +
                // empty query string
                "\n" + "date:" + uploadParams.getHeaders().get("Date") + "\n" +
                "host:" + uploadParams.getHeaders().get("Host") + "\n" +
                "x-amz-acl:" + uploadParams.getHeaders().get(AclHeaderName) + "\n" +
                "x-amz-content-sha256:" + uploadParams.getHeaders().get("x-amz-content-sha256") + "\n" +
                "x-amz-date:" + uploadParams.getHeaders().get("x-amz-date") + "\n" +
                "x-amz-storage-class:" + uploadParams.getHeaders().get("x-amz-storage-class") + "\n" +
                "\n" + "date;host;x-amz-acl;x-amz-content-sha256;x-amz-date;x-amz-storage-class" + "\n" +
                uploadParams.getHeaders().get("x-amz-content-sha256");
        System.out.println("\n canonicalRequest >>>  " + canonicalRequest);
        return canonicalRequest;
    }

    /**
     * The scope line is the yyyyMMdd part of x-amz-date with the region, "s3" and "aws4_request".
     * The last line is the lowercase hex SHA-256 of the canonical request.
     */
    private String signString(FileUploadParams uploadParams) {
        String xAmzDate = uploadParams.getHeaders().get("x-amz-date");
        String curDate = xAmzDate.substring(0, 8);
        String signString = HMACAlgorithm + "\n" +
                xAmzDate + "\n" +
            curDate + "/" + region + "/" + ServiceName + "/" + Aws4Request + "\n" +
            generateHex(canonicalRequest(uploadParams));
        System.out.println("\n signString >>>  " + signString);
        return signString;
    }

    /**
     * Returns the lowercase hex HMAC of the string to sign, or null if key derivation or an HMAC
     * step throws.
     */
    private String calculateSignature(FileUploadParams uploadParams) {
        String curDate = uploadParams.getHeaders().get("x-amz-date").substring(0, 8);
        try {
            byte[] signatureKey = getSignatureKey(this.accessSecret, curDate);
            byte[] signature = HmacSHA256(signatureKey, signString(uploadParams));
            return bytesToHex(signature);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private byte[] HmacSHA256(byte[] key, String data) throws Exception {
        String algorithm = "HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each HMAC output becomes the key for the next step: "AWS4"+secret signs the date, then the
     * region, then "s3", then "aws4_request".
     */
    private byte[] getSignatureKey(String key, String date) throws Exception {
        byte[] kSecret = ("AWS4" + key).getBytes(StandardCharsets.UTF_8);
        byte[] kDate = HmacSHA256(kSecret, date);
        byte[] kRegion = HmacSHA256(kDate, region);
        byte[] kService = HmacSHA256(kRegion, ServiceName);
        return HmacSHA256(kService, Aws4Request);
    }

    private String generateHex(String data) {
        return generateHex(data.getBytes(StandardCharsets.UTF_8));
    }

    private String generateHex(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(data);
            byte[] digest = messageDigest.digest();
            // BigInteger drops leading zero bytes, so a digest starting with 0x00 would print 62
            // digits. %064x pads it back to 64. Signum 1 keeps the value non-negative.
            return String.format("%064x", new BigInteger(1, digest));
        } catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return null;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Splits each byte into its high and low nibble. For 0x3F, v=63 gives hexArray[3]='3' and
     * hexArray[15]='F', which becomes "3f" after lowercasing.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension, so byte -1 becomes 255 ("ff") rather than a negative
            // index.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toLowerCase();
    }


    private String getAmzDate(Date date) {
        // The first eight characters of this UTC stamp are the scope date used in signString and
        // the Authorization header.
        DateFormat sf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sf.format(date);
    }

    protected String getDate(Date date) {
        // The English locale keeps day and month names the same whatever the default locale is. "
        // GMT" is appended as text because the zone is already set to UTC.
        DateFormat sf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sf.format(date) + " GMT";
    }

    /**
     * Form-encodes with UTF-8 and falls back to the platform-default overload if that call throws.
     * Spaces become "+".
     */
    private String encodeParameter(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (Exception e) {
            return URLEncoder.encode(param);
        }
    }

    protected String getHost() {
        String endPoint = this.endPoint.startsWith("http") ?
            this.endPoint.substring(this.endPoint.indexOf("://") + 3) : this.endPoint;
        return endPoint;
    }

    /**
     * One leading slash is removed from the prefix. A prefix containing "." is taken as the whole
     * object key. For example, "/avatars" with "x.JPG" gives "/avatars/<yyyy>/<MM>/<uuid>.jpg".
     */
    protected String buildSourceUri(String prefix, String fileName) {
        prefix = prefix.startsWith("/") ? prefix.substring(1) : prefix;
        if (prefix.contains(".")) {
            return "/" + prefix;
        }
        // A file name without "." gets no suffix. The suffix is lowercased, so "x.JPG" gives ".jpg".
        String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")).toLowerCase() : "";
        // This formatter uses the default time zone, unlike the UTC headers, so the year/month
        // folder can differ from the x-amz-date near a month boundary.
        String[] dateSplit = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).split("-");
        return "/" + prefix + "/" + dateSplit[0] + "/" + dateSplit[1] + "/" + UUID.randomUUID() + suffix;
    }

    /**
     * Returns the lowercase hex SHA-256 of the bytes, or null if SHA-256 is unavailable.
     */
    private String bytesSHA256(byte[] bytes) {
        String sha256Str = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);
            sha256Str = bytesToHex(messageDigest.digest());
        } catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return sha256Str;
    }

    /**
     * Reads until end of stream, one byte per call. The stream is closed in either case, and null
     * is returned on any error.
     */
    public byte[] readBytes(InputStream inputStream) {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int b;
            while ((b = inputStream.read()) != -1) {
                byteArrayOutputStream.write(b);
            }
            // An empty stream gives a zero-length array, not null.
            byte[] result = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
