/*
 * Checks that the storage clients loaded in this test come from the 002_common build output, and
 * that they sign public uploads. OBS must pass the HMAC-SHA1 check and S3 the Signature Version 4
 * check. A file name without an extension must get a key without one.
 */
package com.tallarex.common.util;

import com.tallarex.common.FileUploadParams;

import org.junit.jupiter.api.Test;

import static com.tallarex.common.testing.Signatures.assertHmacSha1Signed;
import static com.tallarex.common.testing.Signatures.assertPublicPng;
import static com.tallarex.common.testing.Signatures.assertSigV4Signed;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageUtilsTest {

    @Test
    void thisPartsClientsSignPublicUploads() throws Exception {
        // The code-source path pins where BaseClient and S3Client were loaded from, so the
        // signature checks below exercise those classes.
        assertTrue(BaseClient.class.getProtectionDomain().getCodeSource().getLocation().getPath().contains("002_common"));
        assertTrue(S3Client.class.getProtectionDomain().getCodeSource().getLocation().getPath().contains("002_common"));
        StorageUtils storage = new StorageUtils();

        storage.configObs("https://obs.example.test", "pics", "obs-key", "obs-secret");
        FileUploadParams obs = storage.publicPutParams("photo.png", "avatar");
        assertPublicPng(obs, "avatar", "x-obs-acl");
        assertHmacSha1Signed(obs, "OBS", "x-obs-acl", "pics", "obs-key", "obs-secret");

        storage.configS3("https://s3.example.test", "pics", "eu-west-1", "s3-key", "s3-secret");
        FileUploadParams s3 = storage.publicPutParams("photo.png", "avatar");
        assertPublicPng(s3, "avatar", "x-amz-acl");
        assertSigV4Signed(s3, "eu-west-1", "s3-key", "s3-secret");
        // README has no extension, so the key must end right after the generated 36-character
        // name, as in /docs/yyyy/MM/<name>.
        assertTrue(storage.publicPutParams("README", "docs").getUri().matches("/docs/\\d{4}/\\d{2}/[0-9a-f-]{36}"));
    }
}
