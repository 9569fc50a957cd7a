// Stands in for the certification authority's records behind the outside servers: reads the test PKI that
// stubs/setup.sh makes (certificates, keys, index.txt, revoked.txt) afresh at each call, so a test can revoke a
// certificate by appending a line to revoked.txt while the server runs.
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lv.galrolia.org.bouncycastle.v170.asn1.pkcs.PrivateKeyInfo;
import lv.galrolia.org.bouncycastle.v170.jce.provider.BouncyCastleProvider;
import lv.galrolia.org.bouncycastle.v170.openssl.PEMKeyPair;
import lv.galrolia.org.bouncycastle.v170.openssl.PEMParser;
import lv.galrolia.org.bouncycastle.v170.openssl.jcajce.JcaPEMKeyConverter;
import lv.galrolia.org.bouncycastle.v170.operator.ContentSigner;
import lv.galrolia.org.bouncycastle.v170.operator.OperatorCreationException;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;

/**
 * The test PKI in a work dir: {@code <name>.crt} (PEM or DER), {@code <name>.key} (PEM), {@code index.txt}
 * ({@code <serial hex> <file name>}) and {@code revoked.txt} ({@code <serial hex> <epoch millis> <CRLReason code>}).
 */
final class TestPki {

    /** The CA that issues every test certificate (the root). */
    static final String CA = "root-ca";

    /** One line of revoked.txt. */
    static final class Revocation {
        final Date time;
        final int reason;

        Revocation(Date time, int reason) {
            this.time = time;
            this.reason = reason;
        }
    }

    private final File dir;

    TestPki(File dir) {
        this.dir = dir;
    }

    File file(String name) {
        return new File(dir, name);
    }

    /** The certificate DIR/name.crt. */
    X509Certificate certificate(String name) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(file(name + ".crt"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The private key DIR/name.key (PKCS#8 or traditional PEM). */
    PrivateKey privateKey(String name) throws IOException {
        try (Reader in = Files.newBufferedReader(file(name + ".key").toPath(), StandardCharsets.US_ASCII);
             PEMParser parser = new PEMParser(in)) {
            Object pem = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);
            if (pem instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
            }
            if (pem instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) pem);
            }
            throw new IOException("No private key in " + file(name + ".key"));
        }
    }

    /** A SHA-256 signer for the key DIR/name.key. */
    ContentSigner signer(String name) throws IOException, OperatorCreationException {
        PrivateKey key = privateKey(name);
        return new JcaContentSignerBuilder(signatureAlgorithm(key)).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(key);
    }

    static String signatureAlgorithm(PrivateKey key) {
        return "EC".equals(key.getAlgorithm()) || "ECDSA".equals(key.getAlgorithm())
            ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
    }

    /** Serial numbers of the issued certificates, with their file names (index.txt). */
    Map<BigInteger, String> issued() throws IOException {
        Map<BigInteger, String> issued = new LinkedHashMap<>();
        for (String[] fields : lines("index.txt")) {
            issued.put(new BigInteger(fields[0], 16), fields.length > 1 ? fields[1] : "");
        }
        return issued;
    }

    /** Revoked serial numbers with revocation time and reason (revoked.txt; missing file = none). */
    Map<BigInteger, Revocation> revoked() throws IOException {
        Map<BigInteger, Revocation> revoked = new LinkedHashMap<>();
        for (String[] fields : lines("revoked.txt")) {
            Date time = new Date(fields.length > 1 ? Long.parseLong(fields[1]) : 0L);
            int reason = fields.length > 2 ? Integer.parseInt(fields[2]) : 0;
            revoked.put(new BigInteger(fields[0], 16), new Revocation(time, reason));
        }
        return revoked;
    }

    private List<String[]> lines(String name) throws IOException {
        File f = file(name);
        if (!f.isFile()) {
            return List.of();
        }
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).stream()
            .map(String::trim)
            .filter(line -> !line.isEmpty() && !line.startsWith("#"))
            .map(line -> line.split("\\s+"))
            .toList();
    }
}
