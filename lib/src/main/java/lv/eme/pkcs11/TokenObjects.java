package lv.eme.pkcs11;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ECPrivateKey;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Integer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Searches and builds token objects in an open session
 */
final class TokenObjects {

    private static final Logger LOG = LogManager.getLogger(TokenObjects.class);

    /** Open token session */
    private final Session session;

    /**
     * Creates new TokenObjects
     * @param session Open token session
     */
    TokenObjects(Session session) {
        this.session = session;
    }

    /**
     * Returns the X.509 certificates of the token that have a CKA_ID
     * @param tokenId Token ID in CryptoTokenStore
     * @return Certificates
     * @throws TokenException If the search failed
     * @throws CertificateException If a certificate could not be parsed
     */
    List<CryptoTokenCertificate> getCertificates(int tokenId) throws TokenException, CertificateException {
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        final List<CryptoTokenCertificate> result = new ArrayList<CryptoTokenCertificate>();
        for (PKCS11Object object : find(new X509PublicKeyCertificate())) {
            final X509PublicKeyCertificate certObject = (X509PublicKeyCertificate)object;
            final byte[] keyId = certObject.getId().getByteArrayValue();
            final byte[] value = certObject.getValue().getByteArrayValue();
            if (keyId == null || keyId.length == 0 || value == null) {
                LOG.debug("getCertificates: skipping certificate without CKA_ID or value");
                continue;
            }
            final X509Certificate cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(value));
            result.add(new CryptoTokenCertificate(tokenId, keyId, cert));
        }
        LOG.debug("getCertificates: " + result.size());
        return result;
    }

    /**
     * Finds RSA private key by CKA_ID
     * @param keyId CKA_ID
     * @return Key object or null
     * @throws TokenException If the search failed
     */
    PKCS11Object findRsaPrivateKey(byte[] keyId) throws TokenException {
        final RSAPrivateKey template = new RSAPrivateKey();
        template.getId().setByteArrayValue(keyId);
        return findFirst(template);
    }

    /**
     * Finds EC private key by CKA_ID
     * @param keyId CKA_ID
     * @return Key object or null
     * @throws TokenException If the search failed
     */
    PKCS11Object findEcPrivateKey(byte[] keyId) throws TokenException {
        final ECPrivateKey template = new ECPrivateKey();
        template.getId().setByteArrayValue(keyId);
        return findFirst(template);
    }

    /**
     * Finds X.509 certificate object by CKA_ID
     * @param keyId CKA_ID
     * @return Certificate object or null
     * @throws TokenException If the search failed
     */
    X509PublicKeyCertificate findCertificate(byte[] keyId) throws TokenException {
        final X509PublicKeyCertificate template = new X509PublicKeyCertificate();
        template.getId().setByteArrayValue(keyId);
        return (X509PublicKeyCertificate)findFirst(template);
    }

    /**
     * Builds a token certificate object (token, public) for C_CreateObject
     * @param keyId CKA_ID
     * @param cert Certificate
     * @param label CKA_LABEL
     * @return Certificate object
     * @throws CertificateException If the certificate could not be encoded
     * @throws IOException If the serial number could not be encoded
     */
    static X509PublicKeyCertificate createCertificateObject(byte[] keyId, X509Certificate cert, char[] label) throws CertificateException, IOException {
        final X509PublicKeyCertificate object = new X509PublicKeyCertificate();
        object.getToken().setBooleanValue(Boolean.TRUE);
        object.getPrivate().setBooleanValue(Boolean.FALSE);
        object.getId().setByteArrayValue(keyId);
        object.getLabel().setCharArrayValue(label);
        object.getSubject().setByteArrayValue(cert.getSubjectX500Principal().getEncoded());
        object.getIssuer().setByteArrayValue(cert.getIssuerX500Principal().getEncoded());
        // CKA_SERIAL_NUMBER is the DER encoding of the serial number INTEGER
        object.getSerialNumber().setByteArrayValue(new ASN1Integer(cert.getSerialNumber()).getEncoded());
        object.getValue().setByteArrayValue(cert.getEncoded());
        return object;
    }

    private PKCS11Object findFirst(PKCS11Object template) throws TokenException {
        final List<PKCS11Object> found = find(template);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<PKCS11Object> find(PKCS11Object template) throws TokenException {
        final List<PKCS11Object> result = new ArrayList<PKCS11Object>();
        session.findObjectsInit(template);
        try {
            PKCS11Object[] objects;
            while ((objects = session.findObjects(16)).length > 0) {
                for (PKCS11Object object : objects) {
                    result.add(object);
                }
            }
        }
        finally {
            session.findObjectsFinal();
        }
        return result;
    }
}
