// Stands in for the RFC 3161 time-stamp authority (TSA) that TimeStampGenerator posts its TimeStampReq to: answers
// POST /tsa with a TimeStampResp signed by tsa.key of the test PKI. On the https listener the caller must show a
// client certificate issued by the test root in the TLS handshake.
package stubs.server;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.cmp.PKIFailureInfo;
import lv.galrolia.org.bouncycastle.v170.asn1.cmp.PKIStatus;
import lv.galrolia.org.bouncycastle.v170.asn1.nist.NISTObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaCertStore;
import lv.galrolia.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import lv.galrolia.org.bouncycastle.v170.jce.provider.BouncyCastleProvider;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import lv.galrolia.org.bouncycastle.v170.tsp.TSPAlgorithms;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampRequest;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampResponse;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampResponseGenerator;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampTokenGenerator;

/**
 * RFC 3161 over HTTP: the token echoes the request's imprint and nonce, includes tsa.crt when certReq is set, and
 * carries {@link #POLICY} (or the requested policy). SHA-1/256/384/512 imprints are accepted; any other algorithm,
 * a wrong-length imprint or an unparsable request gets PKIStatus rejection with its PKIFailureInfo.
 */
final class TsaHandler implements StandInServer.Handler {

    private static final Logger LOG = Logger.getLogger(TsaHandler.class.getName());

    /** The TSA policy of the tokens (an OID under the 2.999 example arc). */
    static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.999.3161.1");

    private static final Set<ASN1ObjectIdentifier> ALGORITHMS =
        Set.of(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256, TSPAlgorithms.SHA384, TSPAlgorithms.SHA512);

    private final TestPki pki;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    TsaHandler(TestPki pki) {
        this.pki = pki;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        if (exchange instanceof HttpsExchange) {
            X509Certificate client = clientCertificate((HttpsExchange) exchange);
            if (client == null) {
                LOG.info("TSA: no client certificate, refused");
                StandInServer.send(exchange, 403, null, null);
                return;
            }
            LOG.info("TSA: client " + client.getSubjectX500Principal());
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        StandInServer.send(exchange, 200, "application/timestamp-reply", respond(body).getEncoded());
    }

    private TimeStampResponse respond(byte[] body) throws Exception {
        X509Certificate tsaCert = pki.certificate("tsa");
        PrivateKey tsaKey = pki.privateKey("tsa");
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
            new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .build(TestPki.signatureAlgorithm(tsaKey), tsaKey, tsaCert),
            new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build()
                .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
            POLICY);
        // The generator adds these only when the request's certReq is true.
        tokenGenerator.addCertificates(new JcaCertStore(List.of(tsaCert)));
        TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokenGenerator, ALGORITHMS);
        TimeStampRequest request;
        try {
            request = new TimeStampRequest(body);
        } catch (Exception exc) {
            LOG.info("TSA: malformed request: " + exc);
            return generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
                "malformed request");
        }
        // Checks the algorithm and imprint length; a failure gives a rejection response instead of a token.
        TimeStampResponse response = generator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
        LOG.fine("TSA: " + request.getMessageImprintAlgOID() + " status " + response.getStatus()
            + (response.getStatusString() == null ? "" : " " + response.getStatusString()));
        return response;
    }

    /** The TLS client certificate (the handshake checked that the test root issued it), or null. */
    private static X509Certificate clientCertificate(HttpsExchange exchange) {
        try {
            return (X509Certificate) exchange.getSSLSession().getPeerCertificates()[0];
        } catch (Exception noTlsCertificate) {
            return null;
        }
    }
}
