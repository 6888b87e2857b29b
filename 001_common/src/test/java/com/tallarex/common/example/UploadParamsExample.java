/*
 * Runs the upload-parameter flow by hand. It builds a Spring context by scanning
 * com.tallarex.common and adding a default ObjectMapper, installs HttpClient's default client, and
 * configures one storage provider from args[0]. It then prints the signed PUT parameters for the
 * file named in args[1]. When a third argument is given, it also fetches that URL as JSON. At
 * least two arguments are needed, or args[1] throws.
 */
package com.tallarex.common.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallarex.common.util.HttpClient;
import com.tallarex.common.util.StorageUtils;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The caller's part: args are a provider (obs, oss or s3), a file name and, optionally, a URL that
 * answers JSON.
 */
public class UploadParamsExample {

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.scan("com.tallarex.common");
        context.registerBean(ObjectMapper.class);
        context.refresh();
        // The tests show that HttpClient calls throw "HttpClient can not created" until a client
        // is installed, so this comes before jsonGet.
        HttpClient.setDefaultCloseableHttpClient();

        StorageUtils storage = new StorageUtils();
        if ("obs".equals(args[0])) {
            storage.configObs("https://obs.cn-north-4.myhuaweicloud.com", "example-bucket", "EXAMPLEKEY", "example-secret");
        } else if ("oss".equals(args[0])) {
            storage.configOss("https://oss-cn-hangzhou.aliyuncs.com", "example-bucket", "EXAMPLEKEY", "example-secret");
        } else if ("s3".equals(args[0])) {
            storage.configS3("https://s3.us-east-1.amazonaws.com", "example-bucket", "us-east-1", "EXAMPLEKEY", "example-secret");
        }
        // With any other first argument no provider is configured; the tests show publicPutParams
        // then returns null, and that is what gets printed.
        System.out.println(storage.publicPutParams(args[1], "uploads"));

        if (args.length > 2) {
            // Null headers are passed, so only HttpClient's own headers go out.
            Map<String, Object> body = HttpClient.jsonGet(args[2], null, new TypeReference<Map<String, Object>>() {});
            System.out.println(body);
        }
        context.close();
    }
}
