// Stands in for the outside servers the library reaches over HTTP: the RFC 3161 TSA, the OCSP responder, the CRL
// distribution point, the CA-issuers download and the trusted-list server, all on 127.0.0.1,
// answering from the test PKI that stubs/setup.sh makes. http on the port, https (server.p12) on the port + 1.
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import lv.galrolia.org.bouncycastle.v170.jce.provider.BouncyCastleProvider;

/**
 * Contexts on both listeners: POST /tsa, POST /ocsp, GET /crl/root-ca.crl, GET /certs/&lt;name&gt;.crt, GET /tsl/.
 * The https listener asks for (does not demand) a client certificate issued by the test root; /tsa on https refuses
 * callers without one. Start with {@code java -cp ... stubs.server.StandInServer DIR [port]} (port default $STUB_PORT, else
 * 18089) or {@link #start(File, int)} in a test.
 */
public final class StandInServer {

    private static final Logger LOG = Logger.getLogger(StandInServer.class.getName());

    public static final int DEFAULT_PORT = 18089;

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpServer http;
    private final HttpsServer https;

    private StandInServer(HttpServer http, HttpsServer https) {
        this.http = http;
        this.https = https;
    }

    /** Starts http on 127.0.0.1:port and https on 127.0.0.1:port+1, serving the test PKI in dir. */
    public static StandInServer start(File dir, int port) throws IOException, GeneralSecurityException {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        TestPki pki = new TestPki(dir);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port + 1), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(pki)) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        StandInServer server = new StandInServer(http, https);
        server.addContext("/tsa", "POST", new TsaHandler(pki));
        server.addContext("/ocsp", "POST", new OcspHandler(pki));
        CaRepositoryHandler repository = new CaRepositoryHandler(pki);
        server.addContext(CaRepositoryHandler.CRL_PATH, "GET", repository);
        server.addContext(CaRepositoryHandler.CERTS_PATH, "GET", repository);
        server.addContext(TrustedListHandler.PATH, "GET", new TrustedListHandler(pki));
        http.start();
        https.start();
        LOG.info("stand-in server for " + dir + " on http://127.0.0.1:" + port + " and https://127.0.0.1:" + (port + 1));
        return server;
    }

    /** Serves path (and everything under it) with handler on both listeners. */
    public void addContext(String path, HttpHandler handler) {
        http.createContext(path, handler);
        https.createContext(path, handler);
    }

    /** A stand-in's answer to a request; an exception becomes an answer 500 with its message. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Serves path with handler for requests of the method (others get 405), and closes each exchange. */
    private void addContext(String path, String method, Handler handler) {
        addContext(path, exchange -> {
            try {
                if (method.equals(exchange.getRequestMethod())) {
                    handler.handle(exchange);
                } else {
                    send(exchange, 405, null, null);
                }
            } catch (Exception exc) {
                LOG.log(Level.WARNING, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed", exc);
                if (exchange.getResponseCode() == -1) {
                    send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(exc).getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** Sends status and body (none when null) and closes the response. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** server.p12 as the server key; the test root as the only anchor for client certificates. */
    private static SSLContext sslContext(TestPki pki) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pki.file("server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        KeyStore anchors = KeyStore.getInstance("PKCS12");
        anchors.load(null, null);
        anchors.setCertificateEntry("root", pki.certificate(TestPki.CA));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(anchors);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** args[0] = work dir, args[1] = port (else $STUB_PORT, else 18089); runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer DIR [port]");
            System.exit(2);
        }
        String port = args.length > 1 ? args[1] : System.getenv("STUB_PORT");
        StandInServer server = start(new File(args[0]), port == null || port.isEmpty() ? DEFAULT_PORT : Integer.parseInt(port));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
