// Stands in for the CA's public repository named in the certificates' CRL distribution point and AIA caIssuers:
// GET /crl/root-ca.crl gives a CRL freshly signed by the root key from revoked.txt, GET /certs/<name>.crt gives the
// DER of that certificate of the test PKI.
package stubs.server;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

import lv.galrolia.org.bouncycastle.v170.asn1.x509.AuthorityKeyIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.CRLNumber;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.Extension;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.SubjectKeyIdentifier;
import lv.galrolia.org.bouncycastle.v170.cert.X509v2CRLBuilder;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509ExtensionUtils;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509v2CRLBuilder;

/**
 * The CRL has thisUpdate now, nextUpdate one day on, a CRLNumber that grows with time, the root's AKI and one entry
 * (serial, time, reason) per line of revoked.txt. Unknown paths get 404.
 */
final class CaRepositoryHandler implements StandInServer.Handler {

    static final String CRL_PATH = "/crl/";
    static final String CERTS_PATH = "/certs/";

    private static final Pattern CERT_NAME = Pattern.compile("/certs/([A-Za-z0-9_.-]+)\\.(crt|cer|der)");

    private final TestPki pki;

    CaRepositoryHandler(TestPki pki) {
        this.pki = pki;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Matcher name = CERT_NAME.matcher(path);
        if (path.equals(CRL_PATH + TestPki.CA + ".crl")) {
            StandInServer.send(exchange, 200, "application/pkix-crl", crl());
        } else if (name.matches() && pki.file(name.group(1) + ".crt").isFile()) {
            StandInServer.send(exchange, 200, "application/pkix-cert", pki.certificate(name.group(1)).getEncoded());
        } else {
            StandInServer.send(exchange, 404, null, null);
        }
    }

    private byte[] crl() throws Exception {
        X509Certificate ca = pki.certificate(TestPki.CA);
        Date now = new Date();
        X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca.getSubjectX500Principal(), now);
        builder.setNextUpdate(new Date(now.getTime() + TimeUnit.DAYS.toMillis(1)));
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime())));
        builder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier(ca));
        for (Map.Entry<BigInteger, TestPki.Revocation> entry : pki.revoked().entrySet()) {
            builder.addCRLEntry(entry.getKey(), entry.getValue().time, entry.getValue().reason);
        }
        return builder.build(pki.signer(TestPki.CA)).getEncoded();
    }

    /** The CA's own subject key identifier as key id (the SHA-1 of its key when it has none). */
    private static AuthorityKeyIdentifier authorityKeyIdentifier(X509Certificate ca) throws Exception {
        byte[] ski = ca.getExtensionValue(Extension.subjectKeyIdentifier.getId());
        if (ski == null) {
            return new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.getPublicKey());
        }
        return new AuthorityKeyIdentifier(
            SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ski)).getKeyIdentifier());
    }
}
