// Stands in for the OCSP responder named in the certificates' AIA and in ocsp.responder.url.*: answers POST /ocsp
// (application/ocsp-request) with a BasicOCSPResp signed by ocsp.key of the test PKI, worked out at each request
// from index.txt and revoked.txt.
package stubs.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;

import lv.galrolia.org.bouncycastle.v170.asn1.ocsp.OCSPObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.Extension;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.Extensions;
import lv.galrolia.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.BasicOCSPRespBuilder;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.CertificateID;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.CertificateStatus;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPReq;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPRespBuilder;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.Req;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.RespID;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.RevokedStatus;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.UnknownStatus;
import lv.galrolia.org.bouncycastle.v170.jce.provider.BouncyCastleProvider;
import lv.galrolia.org.bouncycastle.v170.operator.DigestCalculatorProvider;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * One SingleResp per requested CertID: unknown when the issuer hashes are not the root's or the serial is not in
 * index.txt, revoked (time, reason) when it is in revoked.txt, else good. producedAt and thisUpdate are now; the
 * nonce extension is echoed byte for byte; ocsp.crt is included and named (by name) as the responder. An unparsable
 * request gets the OCSP status malformedRequest.
 */
final class OcspHandler implements StandInServer.Handler {

    private static final Logger LOG = Logger.getLogger(OcspHandler.class.getName());

    private final TestPki pki;

    OcspHandler(TestPki pki) {
        this.pki = pki;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        OCSPResp response;
        try {
            response = respond(new OCSPReq(exchange.getRequestBody().readAllBytes()));
        } catch (IOException | RuntimeException malformed) {
            LOG.info("OCSP: malformed request: " + malformed);
            response = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
        }
        StandInServer.send(exchange, 200, "application/ocsp-response", response.getEncoded());
    }

    private OCSPResp respond(OCSPReq request) throws Exception {
        X509CertificateHolder ca = new JcaX509CertificateHolder(pki.certificate(TestPki.CA));
        X509CertificateHolder responder = new JcaX509CertificateHolder(pki.certificate("ocsp"));
        Map<BigInteger, String> issued = pki.issued();
        Map<BigInteger, TestPki.Revocation> revoked = pki.revoked();
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build();
        Date now = new Date();

        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            BigInteger serial = id.getSerialNumber();
            CertificateStatus status;
            if (!matchesIssuer(id, ca, digests) || !issued.containsKey(serial)) {
                status = new UnknownStatus();
            } else if (revoked.containsKey(serial)) {
                TestPki.Revocation revocation = revoked.get(serial);
                status = new RevokedStatus(revocation.time, revocation.reason);
            } else {
                status = CertificateStatus.GOOD;
            }
            LOG.fine("OCSP: serial " + serial.toString(16) + " "
                + (status == null ? "good" : status.getClass().getSimpleName()));
            builder.addResponse(id, status, now, (Date) null);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
            builder.build(pki.signer("ocsp"), new X509CertificateHolder[] {responder}, now));
    }

    /** Whether the CertID's issuer name and key hashes are those of the CA (in the CertID's hash algorithm). */
    private static boolean matchesIssuer(CertificateID id, X509CertificateHolder ca, DigestCalculatorProvider digests) {
        try {
            return id.matchesIssuer(ca, digests);
        } catch (Exception unsupportedHash) {
            return false;
        }
    }
}
