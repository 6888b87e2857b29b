/*
 * Test helpers that check the parameters StorageUtils returns for a public PNG upload.
 * assertPublicPng checks the method, the key shape, the content type and the ACL header. The two
 * signing helpers rebuild the Authorization value from the returned headers with the secret, using
 * either the HMAC-SHA1 header scheme or Signature Version 4. Each helper then compares the result
 * with what StorageUtils produced. Any difference in header names, values or order shows up as a
 * failed equality.
 */
package com.tallarex.common.testing;

import com.tallarex.common.FileUploadParams;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks a public PNG upload and recomputes its Authorization header from the returned headers.
 */
public class Signatures {

    /**
     * Lowercase names sorted by name and joined by semicolons, as Signature Version 4 needs. The
     * same string goes into the canonical request and into the Authorization value.
     */
    private static final String S3_SIGNED_HEADERS = "date;host;x-amz-acl;x-amz-content-sha256;x-amz-date;x-amz-storage-class";

    public static void assertPublicPng(FileUploadParams params, String prefix, String aclHeader) {
        assertEquals("PUT", params.getMethod());
        String month = new SimpleDateFormat("yyyy/MM").format(new Date());
        // The expected key is prefix, then the current year and month, then a 36-character
        // hex-and-dash name and .png; prefix avatar gives /avatar/yyyy/MM/<name>.png.
        assertTrue(params.getUri().matches("/" + prefix + "/" + month + "/[0-9a-f-]{36}\\.png"), params.getUri());
        assertEquals("image/png", params.getHeaders().get("Content-Type"));
        assertEquals("public-read", params.getHeaders().get(aclHeader));
    }

    /** HMAC-SHA1 over method, empty field, content type, date, ACL header and /bucket+uri. */
    public static void assertHmacSha1Signed(FileUploadParams params, String label, String aclHeader,
                                            String bucket, String key, String secret) throws Exception {
        Map<String, String> headers = params.getHeaders();
        // Lines of the string to sign: the method, an empty line, the content type, the date, the
        // single ACL header as name:value, and finally /bucket followed by the object uri.
        String target = "PUT\n\n" + headers.get("Content-Type") + "\n" + headers.get("Date") + "\n"
                + aclHeader + ":" + headers.get(aclHeader) + "\n/" + bucket + params.getUri();
        String signature = Base64.getEncoder().encodeToString(hmac("HmacSHA1", secret.getBytes(StandardCharsets.UTF_8), target));
        // The expected form is label, space, key, colon, Base64 signature; for example "OBS
        // obs-key:" followed by the signature.
        assertEquals(label + " " + key + ":" + signature, headers.get("Authorization"));
    }

    /** Signature version 4 over the canonical request of the url's path and the signed headers. */
    public static void assertSigV4Signed(FileUploadParams params, String region, String key, String secret) throws Exception {
        Map<String, String> headers = params.getHeaders();
        StringBuilder canonical = new StringBuilder("PUT\n" + new URL(params.getUrl()).getPath() + "\n\n");
        for (String name : S3_SIGNED_HEADERS.split(";")) {
            // The map's header names may differ in case from the signed names, so the lookup
            // ignores case. A header that is absent fails here with NoSuchElementException.
            String value = headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name)).findFirst().get().getValue();
            canonical.append(name).append(':').append(value).append('\n');
        }
        // A blank line ends the header block. UNSIGNED-PAYLOAD stands where a body hash would go,
        // so the body is not part of the signature.
        canonical.append('\n').append(S3_SIGNED_HEADERS).append("\nUNSIGNED-PAYLOAD");
        String amzDate = headers.get("x-amz-date");
        // The first eight characters of x-amz-date give the day. The scope then reads
        // day/region/s3/aws4_request.
        String scope = amzDate.substring(0, 8) + "/" + region + "/s3/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] signingKey = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        // The signing key starts as AWS4 plus the secret and goes through one HMAC-SHA256 round
        // for each of the four scope parts, in order.
        for (String part : scope.split("/")) {
            signingKey = hmac("HmacSHA256", signingKey, part);
        }
        assertEquals("AWS4-HMAC-SHA256 Credential=" + key + "/" + scope + ",SignedHeaders=" + S3_SIGNED_HEADERS
                + ",Signature=" + hex(hmac("HmacSHA256", signingKey, toSign)), headers.get("Authorization"));
    }

    /**
     * Keys the MAC with raw bytes so the chained signing key can be fed back in. The data is
     * hashed as UTF-8.
     */
    private static byte[] hmac(String algorithm, byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase digits per byte, unsigned: 0x0f gives 0f and -1 gives ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
