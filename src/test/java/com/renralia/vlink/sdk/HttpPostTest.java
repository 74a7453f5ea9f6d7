/*
 * Tests HttpPost.getHttpPostResponseData with plain JUnit against a loopback JDK HttpServer. serve
 * starts a server on a free port whose handler records each request body and replies with the
 * given status and text, and stop shuts it down after each test. The checked outcomes are reply
 * lines joined with no separator, "-1" for an error status, and null for an empty reply.
 */
package com.renralia.vlink.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class HttpPostTest {
    private final List<String> bodies = new ArrayList<>();
    private HttpServer server;

    /** A loopback server that records each body and answers with the given status and text. */
    private String serve(int status, String reply) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                bodies.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that there is no body, whereas 0 would start a
            // chunked reply.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/post";
    }

    @After
    public void stop() {
        // Every test calls serve, so server is set before this runs; a delay of 0 stops it at
        // once.
        server.stop(0);
    }

    @Test
    public void postsTheParamsAndJoinsTheReplyLines() throws Exception {
        assertEquals("line1line2", HttpPost.getHttpPostResponseData(serve(200, "line1\nline2"), "a=1&b=2", "s1"));
        // The server received the parameter string as the exact body, and the third argument did
        // not appear in it.
        assertEquals(List.of("a=1&b=2"), bodies);
    }

    @Test
    public void errorReplyGivesMinusOne() throws Exception {
        assertEquals("-1", HttpPost.getHttpPostResponseData(serve(500, "server error"), "a=1", "s1"));
    }

    @Test
    public void emptyReplyGivesNull() throws Exception {
        assertNull(HttpPost.getHttpPostResponseData(serve(200, ""), "a=1", "s1"));
    }
}
