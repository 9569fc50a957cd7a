package lv.pasts.eme.edoc;

import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import lv.galrolia.org.bouncycastle.v170.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.qualified.QCStatement;
import lv.pasts.eme.cert.OCSPClient;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.X509ExtensionInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What one signature is made with: the key accessor (e.g. the smart card) and the callback that
 * chooses the type and confirms. {@link #prepare} asks them in turn and keeps the answers for the
 * document that signs. A context can sign several documents in turn (see {@link EDOCBatch}).
 */
public class EDOCSignatureContext {

    private static final Logger LOG = LogManager.getLogger(EDOCSignatureContext.class);

    private final KeyAccessor keyAccessor;

    /** The callback, told of each step of the signature */
    final EDOCSignatureCallback callback;

    SignatureType signatureType;

    /** Signing certificate and its path (without the trust anchor) */
    X509Certificate certificate;
    CertPath certPath;
    PrivateKey privateKey;

    /**
     * Client authentication certificate of the key accessor: it selects the time-stamping
     * authority (TimeStampGenerator.getTimeStampResponderURL) and authenticates to it; null when
     * no time stamp is requested
     */
    X509Certificate clientAuthCertificate;

    private String authAlias;

    public EDOCSignatureContext(KeyAccessor keyAccessor, EDOCSignatureCallback callback) {
        this.keyAccessor = keyAccessor;
        this.callback = callback;
    }

    /**
     * Asks the callback for the signature type, the key accessor for the signing key (and, when a
     * time stamp will be requested, the client authentication certificate) and the callback for
     * confirmation.
     *
     * @param requestTimeStamp true when a time stamp is requested whatever the level (eDoc 2.0);
     *            otherwise levels 2 and 3 request one
     * @return false when the callback or the key accessor cancelled
     */
    boolean prepare(EDOCTemplate template, boolean requestTimeStamp) throws EDOCException {
        try {
            SignatureType type = callback.selectSignatureType(template.getSignatureTypes());
            if (type == null) {
                LOG.debug("prepare: no signature type selected");
                return false;
            }
            type.prepareForSignature();

            String alias = keyAccessor.selectDocumentSigningCertificate();
            if (alias == null) {
                LOG.debug("prepare: no signing certificate selected");
                return false;
            }
            X509Certificate signingCertificate = keyAccessor.getCertificate(alias);
            CertPath signingCertPath = TrustStore.getInstance().generateCertificatePath(signingCertificate, false);

            X509Certificate authCertificate = null;
            String authenticationAlias = null;
            if (requestTimeStamp || type.getSignatureLevel() >= SignatureType.LEVEL_TIMESTAMPED) {
                authenticationAlias = keyAccessor.selectClientAuthenticationCertificate();
                if (authenticationAlias == null) {
                    LOG.debug("prepare: no client authentication certificate selected");
                    return false;
                }
                authCertificate = keyAccessor.getCertificate(authenticationAlias);
            }

            if (!callback.confirmSignature(type, signingCertificate, authCertificate)) {
                LOG.debug("prepare: signature not confirmed");
                return false;
            }

            PrivateKey key = keyAccessor.getPrivateKey(alias);
            if (key == null) {
                throw new EDOCException("No private key for the signing certificate", 4);
            }

            signatureType = type;
            certificate = signingCertificate;
            certPath = signingCertPath;
            clientAuthCertificate = authCertificate;
            authAlias = authenticationAlias;
            privateKey = key;
            return true;
        } catch (Exception exc) {
            LOG.error(exc.getMessage(), exc);
            throw EDOCException.wrap(exc, "Could not prepare signature: " + exc.getMessage(), -1);
        }
    }

    /**
     * @return a socket factory authenticating with the client authentication key, for an https
     *         time-stamping authority
     */
    SSLSocketFactory getSSLSocketFactory() throws Exception {
        return HttpClient.createSSLSocketFactory(keyAccessor.getKeyStoreBuilder(authAlias), authAlias);
    }

    /**
     * @return extra HTTP request headers for the time-stamp request, or null
     */
    Map<String, String> getTimeStampRequestProperties() {
        return null;
    }

    /**
     * Called with the time stamp of a signature before it is attached; throwing rejects it and the
     * signature. Does nothing here.
     */
    public void onTimeStampResponse(TimeStamp timeStamp) throws EDOCException {
    }

    /**
     * @return the OCSP client for the signing certificate's revocation values, or null for online
     *         OCSP at the responder the certificate names
     */
    OCSPClient getSigningCertOCSPClient() {
        return null;
    }

    /**
     * @throws EDOCException reason 4 unless the certificate's QC statements declare QcCompliance
     */
    static void validateQualifiedCertificate(X509Certificate certificate) throws EDOCException {
        for (QCStatement statement : X509ExtensionInfo.getQcStatements(certificate)) {
            if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(statement.getStatementId())) {
                return;
            }
        }
        throw new EDOCException("Signing certificate is not a qualified certificate: "
                + certificate.getSubjectX500Principal(), 4);
    }
}
