/*
 * Sets BaseClient's ACL header name to x-oss-object-acl and its authorization label to OSS for
 * signed uploads.
 */
package com.tallarex.common.util;

class OSSClient extends BaseClient {

    public OSSClient(String endPoint, String bucket, String accessKey, String accessSecret) {
        super(endPoint, bucket, accessKey, accessSecret);
        ACL_HEADER_KEY = "x-oss-object-acl";
        AZT_LABEL = "OSS";
    }
}
