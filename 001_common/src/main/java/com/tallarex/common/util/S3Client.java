/*
 * Builds what a caller needs to PUT one file to an S3-compatible bucket, signed with AWS Signature
 * Version 4; nothing is sent from here. uploadParams fills a header map from one captured Date and
 * derives the object key. It then hashes a canonical request into a string to sign, signs that
 * with a key derived from the secret, date, region and service, and adds the Authorization header
 * last. The x-amz-date header is the only source of the scope date, read back by both signString
 * and calculateSignature, so it must be set before signing. The instance fields are final
 * configuration strings, so calls share no changing state.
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
    private static final String      HMACAlgorithm             = "AWS4-HMAC-SHA256";
    private static final String      Aws4Request               = "aws4_request";
    private static final String      ServiceName               = "s3";
    private static final String      AclHeaderName             = "x-amz-acl";
    private static final String      AztLabel                  = "AWS";
    private static final String      StorageClass              = "REDUCED_REDUNDANCY"; //存储类型
    /**
     * The SignedHeaders list must match, name for name and in the same order, the header lines
     * written in canonicalRequest. A header left out of it, such as Content-Type, is sent but not
     * covered by the signature.
     */
    private static final String      AuthorizationTemp         = HMACAlgorithm+" Credential=%s/%s/%s/s3/aws4_request,SignedHeaders=date;host;x-amz-acl;x-amz-content-sha256;x-amz-date;x-amz-storage-class,Signature=%s";
    private final        String      endPoint;
    private final        String      bucket;
    private final        String      region;
    private final        String      accessKey;
    private final        String      accessSecret;

    public S3Client(String endPoint, String bucket, String region, String accessKey, String accessSecret) {
        this.endPoint = endPoint;
        this.bucket = bucket;
        this.region = region;
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
    }

    public FileUploadParams publicPutParams(String fileName, String prefix) {
        // Only .png is mapped by hand; other names go through the default MIME map, which gives
        // application/octet-stream for an extension it does not know.
        String contentType = fileName.endsWith(".png") ? "image/png" : MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
        return uploadParams("public-read", prefix, fileName, contentType);
    }

    public FileUploadParams privatePutParams(String fileName, String prefix) {
        String contentType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
        return uploadParams("private", prefix, fileName, contentType);
    }

    private FileUploadParams uploadParams(String acl, String prefix, String fileName, String contentType) {

        // One Date feeds both the Date and x-amz-date headers, so both describe the same instant;
        // the key's year and month come from a separate new Date in buildSourceUri.
        Date date = new Date();

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Host", getHost());
        headerMap.put("Date", getDate(date));
        // UNSIGNED-PAYLOAD lets the signature be computed without the file body; the same value
        // must end the canonical request.
        headerMap.put("x-amz-content-sha256", "UNSIGNED-PAYLOAD");
        headerMap.put("x-amz-date", getAmzDate(date));
        headerMap.put("x-amz-storage-class", StorageClass);
        headerMap.put("x-amz-acl", acl);
        headerMap.put("Content-Type", contentType);

        FileUploadParams fileUploadParams = new FileUploadParams();
        fileUploadParams.setHeaders(headerMap);
        fileUploadParams.setUri(buildSourceUri(prefix, fileName));
        fileUploadParams.setUrl("https://" + getHost() +"/" + bucket + fileUploadParams.getUri());
        fileUploadParams.setMethod("PUT");

        // Signing reads the method, uri and headers set above, so they must be filled first; if
        // signing throws, the signature is null and String.format writes the text "null" into the
        // header.
        String calculateSignature = calculateSignature(fileUploadParams);
        // The first eight characters of the yyyyMMdd'T'HHmmss'Z' stamp are the UTC yyyyMMdd scope
        // date, the same one used to derive the signing key.
        String currentDate = fileUploadParams.getHeaders().get("x-amz-date").substring(0, 8);
        String authorization = String.format(AuthorizationTemp, accessKey, currentDate, region, calculateSignature);

        // Authorization goes in only after signing, because it is not one of the signed headers.
        fileUploadParams.getHeaders().put("Authorization", authorization);


        System.out.println(fileUploadParams);

        return fileUploadParams;
    }

    /**
     * SigV4 canonical request: method, the path /bucket/key, an empty query-string line, the
     * lowercase header lines in sorted order each ending in a newline, a blank line, the signed
     * header list, and the payload hash. The path is used as built, with no percent-encoding.
     */
    private String canonicalRequest(FileUploadParams fileUploadParams) {
        String canonicalRequest = fileUploadParams.getMethod() +
                "\n/" +
                bucket + fileUploadParams.getUri() +
                "\n" +
                "\ndate:" +
                fileUploadParams.getHeaders().get("Date") +
                "\nhost:" +
                fileUploadParams.getHeaders().get("Host") +
                "\nx-amz-acl:" +
                fileUploadParams.getHeaders().get("x-amz-acl") +
                "\nx-amz-content-sha256:" +
                fileUploadParams.getHeaders().get("x-amz-content-sha256") +
                "\nx-amz-date:" +
                fileUploadParams.getHeaders().get("x-amz-date") +
                "\nx-amz-storage-class:" +
                fileUploadParams.getHeaders().get("x-amz-storage-class") +
                "\n" +
                "\n" +
                "date;host;x-amz-acl;x-amz-content-sha256;x-amz-date;x-amz-storage-class" +
                "\n" +
                fileUploadParams.getHeaders().get("x-amz-content-sha256");
        System.out.println("\n canonicalRequest >>>  " + canonicalRequest);
        return canonicalRequest;
    }

    private String signString(FileUploadParams fileUploadParams) {
        String xAmzDate = fileUploadParams.getHeaders().get("x-amz-date");
        String currentDate = xAmzDate.substring(0, 8);
        // String to sign: algorithm, full x-amz-date timestamp, the scope
        // date/region/s3/aws4_request, and the lowercase hex SHA-256 of the canonical request,
        // joined by newlines.
        String signString = HMACAlgorithm + "\n" +
                xAmzDate + "\n" +
                currentDate + "/" +
                region + "/" +
                ServiceName + "/" +
                Aws4Request + "\n" +
                generateHex(canonicalRequest(fileUploadParams));
        System.out.println("\n signString >>>  " + signString);
        return signString;
    }

    /**
     * Returns the lowercase hex HMAC of the string to sign, or null after printing the stack trace
     * if any HMAC step throws.
     */
    private String calculateSignature(FileUploadParams fileUploadParams) {
        String currentDate = fileUploadParams.getHeaders().get("x-amz-date").substring(0, 8);
        try {
            byte[] signatureKey = getSignatureKey(accessSecret, currentDate);
            byte[] b = HmacSHA256(signatureKey, signString(fileUploadParams));
            return bytesToHex(b);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    private byte[] HmacSHA256(byte[] key, String data) throws Exception  {
        String algorithm="HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Chains four HMACs, each keyed by the previous result: "AWS4" plus the secret keys the date,
     * then the region, the service name and the aws4_request terminator. The date must be yyyyMMdd
     * or the key will not match the one the server derives.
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
            byte[] digest =  messageDigest.digest();
            // BigInteger with signum 1 reads the digest as unsigned, and %064x pads with leading
            // zeros, so a digest whose top byte is zero still gives all 64 hex characters.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uppercase hex digits indexed by nibble value 0 to 15.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two hex digits per byte, high nibble first. Masking with 0xFF stops sign extension: byte
     * 0xAB is -85, v becomes 171, v>>>4 is 10 ('A') and v&0x0F is 11 ('B'), giving "ab" after
     * lowercasing.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toLowerCase();
    }

    private String getAmzDate(Date date) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
        // output is the compact UTC form yyyyMMddTHHmmssZ.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    protected String getDate(Date date) {
        // HTTP date in UTC; the English locale keeps day and month names fixed whatever the
        // default locale, and " GMT" is added as text.
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date) + " GMT";
    }

    private String encodeParameter(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (Exception e) {
            return URLEncoder.encode(param);
        }
    }

    protected String getHost() {
        String endPoint = this.endPoint;
        if (this.endPoint.startsWith("http")) {
            endPoint = this.endPoint.substring(this.endPoint.indexOf("://")+3);
        }
        return endPoint;
    }

    /**
     * A prefix containing a dot is taken as the whole key, and fileName is ignored. Otherwise the
     * key is prefix/year/month/random UUID plus the lowercased extension, e.g.
     * "/avatars/<year>/<month>/<uuid>.png". A fileName with no dot gets no extension. The year and
     * month come from the default time zone.
     */
    protected String buildSourceUri(String prefix, String fileName) {
        // One leading slash is dropped, so "/avatars" and "avatars" give the same key.
        prefix = prefix.startsWith("/") ? prefix.substring(1) : prefix;
        if (prefix.contains(".")) {
            return "/" + prefix;
        }
        // The extension starts at the last dot, so "a.tar.GZ" gives ".gz".
        String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")).toLowerCase() : "";
        // Splitting yyyy-MM-dd on "-" gives year, month and day; only the first two are used.
        String[] dateSplit = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).split("-");
        return "/" + prefix + "/" + dateSplit[0] + "/" + dateSplit[1] + "/" + UUID.randomUUID() + suffix;
    }

    private String bytesSHA256(byte[] bytes) {
        String sha256Str = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);
            byte[] digest =  messageDigest.digest();
            sha256Str = bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha256Str;
    }

    public byte[] readBytes(InputStream inputStream) {
        try (InputStream in = inputStream) {
            // this dynamically extends to take the bytes you read
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int _byte;
            // Reads one byte per call until end of stream. Closes the input stream in either case,
            // and returns null on any error.
            while ((_byte = inputStream.read()) != -1) {
                byteBuffer.write(_byte);
            }
            byte[] result = byteBuffer.toByteArray();
            byteBuffer.close();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
