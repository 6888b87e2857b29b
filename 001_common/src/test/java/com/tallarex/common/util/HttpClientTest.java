/*
 * Exercises HttpClient against a LocalServer that echoes bodies, or returns USERS_JSON when a
 * request has no body. One server and one Spring context with a snake_case ObjectMapper are
 * started before all tests and closed after them. HttpClient keeps a static client, so start
 * installs the default one and any test that replaces it puts it back. The tests check merged
 * headers, echoed POST and PUT bodies, JSON in both directions through the context's mapper, and
 * the failure when no client is set.
 */
package com.tallarex.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tallarex.common.testing.LocalServer;
import com.tallarex.common.testing.LocalServer.User;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpClientTest {

    private static LocalServer server;
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        server = new LocalServer();
        context = LocalServer.springContext();
        // Without an installed client every call throws, as failsWithoutClient shows.
        HttpClient.setDefaultCloseableHttpClient();
    }

    @AfterAll
    static void stop() {
        server.close();
        context.close();
    }

    @Test
    void getSendsBaseHeadersWithCallerHeadersMerged() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-caller", "yes");
        // The caller's accept must reach the server in place of any base value, while the base
        // cache-control of max-age=0 must still be sent.
        headers.put("accept", "text/plain");
        assertEquals(LocalServer.USERS_JSON, HttpClient.get(server.url(), headers));
        assertEquals("yes", server.lastHeaders.getFirst("x-caller"));
        assertEquals("text/plain", server.lastHeaders.getFirst("accept"));
        assertEquals("max-age=0", server.lastHeaders.getFirst("cache-control"));
    }

    @Test
    void postAndBytesPutDeliverTheirBodies() {
        assertEquals("posted", HttpClient.post(server.url(), null, new StringEntity("posted", StandardCharsets.UTF_8)));
        assertEquals("POST", server.lastMethod);
        byte[] bytes = {1, 2, 3};
        // bytesPut returns the raw response bytes, and the server echoes the three bytes it
        // received.
        assertArrayEquals(bytes, HttpClient.bytesPut(server.url(), null, new ByteArrayEntity(bytes)));
        assertEquals("PUT", server.lastMethod);
    }

    @Test
    void jsonGoesThroughTheContextObjectMapper() {
        User user = new User();
        user.userName = "bob";
        assertEquals("bob", HttpClient.jsonPost(server.url(), null, user, User.class).userName);
        // The snake_case field name shows that the body was written by the context's mapper; a
        // default ObjectMapper would write userName.
        assertEquals("{\"user_name\":\"bob\"}", server.lastBody);
        assertEquals("application/json", server.lastHeaders.getFirst("content-type"));

        // An empty GET gets USERS_JSON back, and the TypeReference keeps List<User> for the
        // mapper.
        List<User> users = HttpClient.jsonGet(server.url(), null, new TypeReference<List<User>>() {});
        assertEquals("ann", users.get(0).userName);
    }

    @Test
    void failsWithoutClient() {
        HttpClient.setCloseableHttpClient(null);
        try {
            RuntimeException e = assertThrows(RuntimeException.class, () -> HttpClient.get(server.url()));
            assertEquals("HttpClient can not created", e.getMessage());
        } finally {
            HttpClient.setDefaultCloseableHttpClient();
        }
    }
}
