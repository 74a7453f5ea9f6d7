/*
 * Robolectric tests for VHttpPlugin's polled HTTP requests against a loopback server built on the
 * JDK HttpServer. Each test starts a request, then polls vhttpGetState until it leaves 0, idling
 * the main looper between polls so results posted there are delivered. The server appends the
 * request body and the X-K and Authorization headers to received, in that order, and answers with
 * replyStatus, so a test that changes replyStatus must do so before calling serve. Status codes
 * cover success, refused connection (404), timeout (408) and a server error kept as sent.
 */
package com.renralia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VHttpPluginTest {
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    /**
     * Status the server answers with; 200 unless a test sets it before serve.
     */
    private int replyStatus = 200;

    /** A loopback server that records each request and answers after the given delay. */
    private String serve(long delayMs, byte[] reply) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers run on pooled threads, so the 3000 ms sleep in the timeout test does not hold
        // up the server's own dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                received.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                received.add(exchange.getRequestHeaders().getFirst("X-K"));
                received.add(exchange.getRequestHeaders().getFirst("Authorization"));
                // The delay lets a test make the server slower than the client's timeout.
                Thread.sleep(delayMs);
                exchange.sendResponseHeaders(replyStatus, reply.length);
                exchange.getResponseBody().write(reply);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Closing after the try also ends the exchange when the sleep was interrupted and no
            // reply was sent.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static int await(VHttpPlugin plugin) throws InterruptedException {
        // Up to 400 polls of 25 ms, about 10 seconds; if the state is still 0 then, 0 is returned
        // and the caller's status assertion fails.
        for (int i = 0; i < 400 && plugin.vhttpGetState() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return plugin.vhttpGetState();
    }

    @Test
    public void requestSendsFormHeadersAndAuthAndIsPolledToItsResponse() throws Exception {
        byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
        VHttpPlugin plugin = new VHttpPlugin();
        // Credentials "u:p", a header map and a form map are passed as JSON; the form map must
        // arrive as a URL-encoded body.
        plugin.vhttpRequest(serve(0, reply), "u:p", 5, "{\"X-K\":\"v\"}", "{\"a\":\"1 2\"}");
        assertEquals(200, await(plugin));
        assertEquals(1.0f, plugin.vhttpGetProgress(), 0f);
        assertArrayEquals(reply, plugin.vhttpGetResponse());
        // The space in "1 2" is sent as %20, and "Basic dTpw" is the Base64 of "u:p": 0x75 0x3A
        // 0x70 regroups into the 6-bit values 29, 19, 41, 48, which are d, T, p, w.
        assertEquals(List.of("a=1%202", "v", "Basic dTpw"), received);
    }

    @Test
    public void refusedConnectionGives404AndSlowServerGives408() throws Exception {
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        VHttpPlugin refused = new VHttpPlugin();
        refused.vhttpRequest("http://127.0.0.1:" + closedPort + "/", 5, "", "");
        assertEquals(404, await(refused));

        // The same plugin polled again reports the new request, not the last one's outcome.
        refused.vhttpRequest(serve(3000, new byte[0]), 1, "", "");
        // Right after a new request the state is back to 0, not the 404 of the earlier one.
        assertEquals(0, refused.vhttpGetState());
        // The server sleeps 3000 ms while this request is given 1, so the client gives up first.
        assertEquals(408, await(refused));
    }

    @Test
    public void serverErrorKeepsItsStatusAndBody() throws Exception {
        replyStatus = 500;
        byte[] reply = "{\"error\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
        VHttpPlugin plugin = new VHttpPlugin();
        plugin.vhttpRequest(serve(0, reply), 5, "", "");
        assertEquals(500, await(plugin));
        assertArrayEquals(reply, plugin.vhttpGetResponse());
    }

    @Test
    public void malformedHeadersSendNothing() throws Exception {
        VHttpPlugin plugin = new VHttpPlugin();
        // The header JSON cannot be parsed, so no request should go out.
        plugin.vhttpRequest(serve(0, new byte[0]), 5, "{not json", "");
        // There is no state change to poll for here, so the test waits a fixed 300 ms and idles
        // the looper before checking that nothing was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, plugin.vhttpGetState());
        assertEquals(List.of(), received);
    }
}
