/*
 * Sets BaseClient's ACL header name to x-obs-acl and its authorization label to OBS.
 */
package com.tallarex.common.util;

class OBSClient extends BaseClient {

    public OBSClient(String endPoint, String bucket, String accessKey, String accessSecret) {
        super(endPoint, bucket, accessKey, accessSecret);
        ACL_HEADER_KEY = "x-obs-acl";
        AZT_LABEL = "OBS";
    }
}
