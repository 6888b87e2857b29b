package com.tallarex.common.testing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.tallarex.common.util.ApplicationContextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.StreamUtils;

/**
 * A JDK HTTP server on 127.0.0.1 that echoes a request body, or answers USERS_JSON to a request
 * without one, and keeps what the last request sent. A path ending in "/empty" gets 204 No Content,
 * and like a real server it labels its answer br when the request advertises brotli.
 */
public class LocalServer implements AutoCloseable {

    public static final String USERS_JSON = "[{\"user_name\":\"ann\"}]";

    private final HttpServer server;
    public volatile String lastMethod;
    public volatile Headers lastHeaders;
    public volatile String lastBody;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = StreamUtils.copyToByteArray(exchange.getRequestBody());
            lastMethod = exchange.getRequestMethod();
            lastHeaders = exchange.getRequestHeaders();
            lastBody = new String(body, StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("/empty")) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            byte[] answer = body.length > 0 ? body : USERS_JSON.getBytes(StandardCharsets.UTF_8);
            if (String.valueOf(lastHeaders.getFirst("accept-encoding")).contains("br")) {
                // One stored brotli meta-block (answers under 64 KiB), then an empty last one.
                int header = (answer.length - 1) << 4 | 1 << 20;
                ByteArrayOutputStream br = new ByteArrayOutputStream();
                br.write(header);
                br.write(header >> 8);
                br.write(header >> 16);
                br.write(answer, 0, answer.length);
                br.write(3);
                answer = br.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "br");
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * The caller's Spring context: ApplicationContextUtil and a snake_case ObjectMapper, so a JSON
     * body shows which mapper wrote it.
     */
    public static AnnotationConfigApplicationContext springContext() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(ApplicationContextUtil.class);
        context.registerBean(ObjectMapper.class, () -> new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE));
        context.refresh();
        return context;
    }

    public static class User {
        public String userName;
    }
}
