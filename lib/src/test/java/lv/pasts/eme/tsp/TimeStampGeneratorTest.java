package lv.pasts.eme.tsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lv.eme.pkcs11.SoftHsmToken;
import lv.galrolia.conf.ConfigManager;
import lv.galrolia.org.bouncycastle.v170.cms.CMSSignedData;
import lv.galrolia.org.bouncycastle.v170.tsp.TSPAlgorithms;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampRequestGenerator;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampToken;
import lv.pasts.eme.cert.StandIn;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;
import lv.pasts.eme.util.X509ExtensionInfo;
import stubs.pcsc.StubPcscProvider;
import stubs.server.StandInServer;

/**
 * Time-stamps from the TSA stand-in (StandInServer in this JVM on a free port, test PKI of
 * stubs.dir): over http, refused, and over https with TLS client authentication by the card's
 * authentication key (SoftHSM token, PC/SC reader stand-in).
 */
class TimeStampGeneratorTest {

    /**
     * The same value is passed as the algorithm and expected back from getMessageImprintAlgOID.
     */
    private static final String SHA256 = TimeStampGenerator.DIGEST_ALGORITHM_SHA256;

    /**
     * Set once in startStandIn and shared by all tests.
     */
    private static File dir;
    private static StandInServer server;
    private static String httpUrl;
    private static String httpsUrl;
    private static byte[] digest;

    @BeforeAll
    static void startStandIn() throws Exception {
        // getCanonicalFile resolves the relative default against the working directory, so the
        // URLs and paths below are absolute.
        dir = new File(System.getProperty("stubs.dir", "../stubs/work")).getCanonicalFile();
        assumeTrue(new File(dir, "galrolia.properties").isFile(), "no stand-in PKI in " + dir + " (run stubs/setup.sh)");
        System.setProperty("galrolia.properties.url", new File(dir, "galrolia.properties").toURI().toString());
        // the https TSA's certificate is issued by the test root
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.jks").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // HTTPS needs the second port, so the pair is reserved together: http uses port, https
        // uses port + 1.
        int port = StandIn.freePortPair();
        server = StandInServer.start(dir, port);
        httpUrl = "http://127.0.0.1:" + port + "/tsa";
        httpsUrl = "https://127.0.0.1:" + (port + 1) + "/tsa";
        // A 32-byte SHA-256 digest of fixed text, reused by every request.
        digest = MessageDigest.getInstance("SHA-256").digest("time-stamped".getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopStandIn() {
        // Null when the assumption skipped the class before the server started.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void tokenAnswersRequest() throws Exception {
        // The nonce is expected to lie within these two readings of the clock, taken around the
        // call.
        long before = System.currentTimeMillis();
        TimeStamp timeStamp = TimeStampGenerator.requestTimeStamp(SHA256, digest, httpUrl, null);
        long after = System.currentTimeMillis();

        assertArrayEquals(digest, timeStamp.getMessageImprintDigest());
        assertEquals(SHA256, timeStamp.getMessageImprintAlgOID());
        // The nonce is read by reparsing the encoded token as CMS signed data.
        BigInteger nonce = new TimeStampToken(new CMSSignedData(timeStamp.getEncoded())).getTimeStampInfo().getNonce();
        assertTrue(nonce.longValue() >= before && nonce.longValue() <= after, "nonce " + nonce);
        X509Certificate tsa = timeStamp.getSigningCertificate();
        // The signing certificate must equal tsa.crt from the PKI directory.
        assertEquals(StandIn.certificate(dir, "tsa.crt"), tsa);
        assertTrue(X509CertificateInfo.isTSACertificate(tsa));
        // Throws if the token's signature does not verify with the TSA's public key.
        timeStamp.validateSignature(tsa.getPublicKey());
    }

    @Test
    void responseToAnotherRequestGivesReason22() throws Exception {
        // a genuine TSA response, but for another imprint and nonce
        byte[] request = new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, new byte[32], BigInteger.ONE).getEncoded();
        HttpURLConnection connection = (HttpURLConnection) new URL(httpUrl).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        byte[] response;
        try (InputStream in = connection.getInputStream()) {
            response = in.readAllBytes();
        }
        // Serves the captured response to any request, after reading the body in full.
        server.addContext("/replay", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        String replayUrl = httpUrl.replace("/tsa", "/replay");
        TSPException exc = assertThrows(TSPException.class, () -> TimeStampGenerator.requestTimeStamp(SHA256, digest, replayUrl, null));
        // A genuine response that does not match the request gives reason 22.
        assertEquals(22, exc.getReason());
    }

    @Test
    void refusalsGiveTheirReasons() {
        // the TSA rejects a SHA-256 imprint of the wrong length
        TSPException rejected = assertThrows(TSPException.class,
            () -> TimeStampGenerator.requestTimeStamp(SHA256, new byte[5], httpUrl, null));
        // A 5-byte imprint for SHA-256 is rejected by the TSA, giving reason 33.
        assertEquals(33, rejected.getReason());
        // the https TSA answers 403 to a caller without a client certificate
        TSPException forbidden = assertThrows(TSPException.class,
            () -> TimeStampGenerator.requestTimeStamp(SHA256, digest, httpsUrl, null));
        // A 403 from the HTTPS TSA, with no client certificate sent, gives reason 32.
        assertEquals(32, forbidden.getReason());
    }

    @Test
    void cardAuthenticatesToHttpsTsa() throws Exception {
        assumeTrue(StubPcscProvider.insertCard(SoftHsmToken.prepare()) != null, "PC/SC stand-in not the default reader");
        // the URL is looked up by the subject key identifier of the auth certificate's issuer (the root)
        X509Certificate root = StandIn.certificate(dir, "root-ca.crt");
        // The key is tsp.responder.url. followed by the hex subject key identifier of the root,
        // which issued the auth certificate. requestTimeStamp with an accessor finds its URL this
        // way.
        ConfigManager.setProperty("tsp.responder.url." + StringUtilities.hex(X509ExtensionInfo.getSubjectKeyIdentifier(root)), httpsUrl);

        CardAccessor accessor = CardAccessor.getInstance(new CardAccessorCallback() {
            @Override
            public char[] getCardPIN(String tokenSerial, String tokenLabel, long sessionId, X509Certificate cert, boolean isRetry) {
                // Gives the PIN once and cancels on a retry. It returns a copy, so the shared
                // constant's array is never handed out.
                return isRetry ? null : SoftHsmToken.USER_PIN.clone();
            }

            @Override
            public CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] certEntryList) {
                // Only client authentication is used here, so no signing certificate is chosen.
                return null;
            }

            @Override
            public CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] certEntryList) {
                return certEntryList.length == 0 ? null : certEntryList[0];
            }
        });
        assertNotNull(accessor);
        // The same HTTPS TSA that refused an anonymous caller with reason 32 now answers, because
        // TLS client authentication uses the card's key.
        TimeStamp timeStamp = TimeStampGenerator.requestTimeStamp(SHA256, digest, accessor);
        assertArrayEquals(digest, timeStamp.getMessageImprintDigest());
    }
}
