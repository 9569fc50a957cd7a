package lv.pasts.eme.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpClientTest {

    private HttpServer server;
    private String baseUrl;
    private volatile String method;
    private volatile String contentType;
    private volatile String header;
    private volatile byte[] body;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            method = exchange.getRequestMethod();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            header = exchange.getRequestHeaders().getFirst("X-Forwarded-Client-Cert");
            body = exchange.getRequestBody().readAllBytes();
            byte[] answer = "answer".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/deny", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void postsBodyContentTypeAndHeaders() throws Exception {
        byte[] request = {1, 2, 3, 0, (byte) 0xff};
        HttpClient client = new HttpClient(baseUrl + "/echo");
        client.setTimeout(5000);
        try (InputStream in = client.sendRequest(new ByteArrayInputStream(request), "application/timestamp-query",
            null, Map.of("X-Forwarded-Client-Cert", "cert"))) {
            assertEquals("answer", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
        assertEquals("POST", method);
        assertEquals("application/timestamp-query", contentType);
        assertEquals("cert", header);
        assertArrayEquals(request, body);

        // The three-argument form (OCSP) sends no extra headers.
        client.setTimeout(0);
        client.sendRequest(new ByteArrayInputStream(request), "application/ocsp-request", null).close();
        assertEquals("application/ocsp-request", contentType);
        assertNull(header);
    }

    @Test
    void non2xxResponseThrowsWithTheCode() throws Exception {
        HttpClient client = new HttpClient(baseUrl + "/deny");
        HttpClientException exc = assertThrows(HttpClientException.class,
            () -> client.sendRequest(new ByteArrayInputStream(new byte[] {1}), "application/ocsp-request", null));
        assertEquals(403, exc.getResponseCode());
    }

    @Test
    void firstUrlSkipsOtherSchemes() throws Exception {
        assertEquals("http://ca.example/ca.crt", HttpClient.getFirstURL(Arrays.asList(
            URI.create("ldap://ca.example/cn=CA"), URI.create("http://ca.example/ca.crt"),
            URI.create("https://other.example/"))).toExternalForm());
        assertNull(HttpClient.getFirstURL(Collections.singletonList(URI.create("ldap://ca.example/cn=CA"))));
        assertNull(HttpClient.getFirstURL(null));
    }
}
