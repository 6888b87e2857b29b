/*
 * Runs HttpClient against a LocalServer and a snake_case Spring context, both closed by
 * try-with-resources. It checks a GET, a JSON POST, and empty 204 answers. It also checks that a
 * JSON POST whose body cannot be serialized fails before any request is sent.
 */
package com.tallarex.common.util;

import com.tallarex.common.testing.LocalServer;
import com.tallarex.common.testing.LocalServer.User;

import org.apache.http.entity.ByteArrayEntity;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpClientTest {

    @Test
    void getAndJsonPostRoundTrip() throws Exception {
        try (LocalServer server = new LocalServer(); AnnotationConfigApplicationContext context = LocalServer.springContext()) {
            HttpClient.setDefaultCloseableHttpClient();
            assertEquals(LocalServer.USERS_JSON, HttpClient.get(server.url()));
            User user = new User();
            user.userName = "bob";
            assertEquals("bob", HttpClient.jsonPost(server.url(), null, user, User.class).userName);
            assertEquals("{\"user_name\":\"bob\"}", server.lastBody);

            // A 204 answer has no body, and post is expected to return an empty string rather than
            // null, while bytesPut returns a zero-length array.
            assertEquals("", HttpClient.post(server.url() + "/empty"));
            assertEquals(0, HttpClient.bytesPut(server.url() + "/empty", null, new ByteArrayEntity(new byte[]{1})).length);

            server.lastBody = null;
            // Jackson by default refuses to serialize a bean with no properties, so writing new
            // Object() throws. lastBody staying null then proves no request reached the server,
            // because a received request would set it to at least an empty string.
            assertThrows(RuntimeException.class, () -> HttpClient.jsonPost(server.url(), null, new Object(), User.class));
            assertNull(server.lastBody);
        }
    }
}
