package com.tallarex.common;

import java.util.Map;

/**
 * What a client needs to send one upload: the method, the object uri, the full url and the signed
 * headers.
 */
public class FileUploadParams {

    private Map<String, String> headers;
    private String uri;
    private String url;
    private String method;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String toString() {
        return "FileUploadParams{method=" + method + ", uri=" + uri + ", url=" + url + ", headers=" + headers + "}";
    }
}
