/*
 * Holds one storage client, set by whichever config method ran last, and forwards public
 * upload-parameter requests to it. Because the field is typed Object, publicPutParams chooses the
 * target with instanceof checks and returns null before any config call has been made.
 */
package com.tallarex.common.util;

import com.tallarex.common.FileUploadParams;

public class StorageUtils {

    private Object _client;

    public void configObs(String endPoint, String bucketName, String accessKeyId, String accessKeySecret) {
        _client = new OBSClient(endPoint, bucketName, accessKeyId, accessKeySecret);
    }

    public void configOss(String endPoint, String bucketName, String accessKeyId, String accessKeySecret) {
        _client = new OSSClient(endPoint, bucketName, accessKeyId, accessKeySecret);
    }

    /**
     * Only the S3 client takes a region, which enters its signing scope.
     */
    public void configS3(String endPoint, String bucket, String region, String accessKey, String accessSecret) {
        _client = new S3Client(endPoint, bucket, region, accessKey, accessSecret);
    }

    public FileUploadParams publicPutParams(String fileName, String prefix) {
        if (_client instanceof S3Client) {
            return ((S3Client) _client).publicPutParams(fileName, prefix);
        } else if (_client instanceof OBSClient) {
            return ((OBSClient) _client).publicPutParams(fileName, prefix);
        } else if (_client instanceof OSSClient) {
            return ((OSSClient) _client).publicPutParams(fileName, prefix);
        }
        return null;
    }
}
