/*
 * Checks StorageUtils' public upload parameters for each provider and its object-key rules. A
 * single StorageUtils is reconfigured from OBS to OSS to S3, and each config call is expected to
 * replace the previous provider. OBS and OSS use bucket-prefixed hosts with HMAC-SHA1 signing. S3
 * keeps the endpoint host and puts the bucket in the path, with Signature Version 4. The
 * Signatures helpers check the shared shape and the signatures.
 */
package com.tallarex.common.util;

import com.tallarex.common.FileUploadParams;

import org.junit.jupiter.api.Test;

import static com.tallarex.common.testing.Signatures.assertHmacSha1Signed;
import static com.tallarex.common.testing.Signatures.assertPublicPng;
import static com.tallarex.common.testing.Signatures.assertSigV4Signed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageUtilsTest {

    @Test
    void publicUploadIsSignedForEachProvider() throws Exception {
        StorageUtils storage = new StorageUtils();

        storage.configObs("https://obs.example.test", "pics", "obs-key", "obs-secret");
        FileUploadParams obs = storage.publicPutParams("photo.png", "avatar");
        assertPublicPng(obs, "avatar", "x-obs-acl");
        // Virtual-host style: bucket pics plus endpoint host obs.example.test gives
        // pics.obs.example.test, and the url is https on that host plus the uri.
        assertEquals("pics.obs.example.test", obs.getHeaders().get("Host"));
        assertEquals("https://pics.obs.example.test" + obs.getUri(), obs.getUrl());
        assertHmacSha1Signed(obs, "OBS", "x-obs-acl", "pics", "obs-key", "obs-secret");

        // The endpoint is given without a scheme, and the url is still expected to be https with
        // the bucket in front of the host.
        storage.configOss("oss.example.test", "pics", "oss-key", "oss-secret");
        FileUploadParams oss = storage.publicPutParams("photo.png", "avatar");
        assertPublicPng(oss, "avatar", "x-oss-object-acl");
        assertEquals("https://pics.oss.example.test" + oss.getUri(), oss.getUrl());
        assertHmacSha1Signed(oss, "OSS", "x-oss-object-acl", "pics", "oss-key", "oss-secret");

        storage.configS3("https://s3.example.test", "pics", "eu-west-1", "s3-key", "s3-secret");
        FileUploadParams s3 = storage.publicPutParams("photo.png", "avatar");
        assertPublicPng(s3, "avatar", "x-amz-acl");
        assertEquals("s3.example.test", s3.getHeaders().get("Host"));
        // Path style: the host is the endpoint's own, and the bucket comes first in the path, so
        // the SigV4 check signs /pics plus the uri.
        assertEquals("https://s3.example.test/pics" + s3.getUri(), s3.getUrl());
        assertSigV4Signed(s3, "eu-west-1", "s3-key", "s3-secret");
    }

    @Test
    void objectKeyRules() {
        StorageUtils storage = new StorageUtils();
        // No provider has been configured yet, and the expected result is null, not an exception.
        assertNull(storage.publicPutParams("photo.png", "avatar"));

        storage.configOss("oss.example.test", "pics", "key", "secret");
        // A prefix that already names a file is expected back as the whole key, and a missing
        // leading slash is added, as the S3 case below shows.
        assertEquals("/avatar/me.png", storage.publicPutParams("photo.png", "/avatar/me.png").getUri());
        // The extension of the uploaded name is expected in lowercase: PHOTO.JPG gives .jpg.
        assertTrue(storage.publicPutParams("PHOTO.JPG", "avatar").getUri().endsWith(".jpg"));
        storage.configS3("s3.example.test", "pics", "eu-west-1", "key", "secret");
        assertEquals("/avatar/me.png", storage.publicPutParams("photo.png", "avatar/me.png").getUri());
    }
}
