package lv.pasts.eme.cert;

import java.security.cert.CRLReason;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Certificate validation failure with a reason code:
 * 11 revoked, 12 unknown, 13 general, 14 expired, 15 not yet valid,
 * 21 OCSP general, 22 no OCSP response, 23 unsuccessful OCSP status, 24 nonce mismatch,
 * 25 OCSP responder certificate missing or issuer mismatch, 26 OCSP signature mismatch,
 * 31 CRL failure.
 */
public class CertValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String baseMessage;

    private final int reason;

    private X509Certificate certificate;

    public CertValidatorException(String message, int reason) {
        this(message, null, reason, null, null, null);
    }

    public CertValidatorException(String message, Throwable cause, int reason) {
        this(message, cause, reason, null, null, null);
    }

    public CertValidatorException(String message, int reason, X509Certificate certificate,
            Date revocationTime, CRLReason revocationReason) {
        this(message, null, reason, certificate, revocationTime, revocationReason);
    }

    /**
     * The revocation time and reason are told by the message only.
     */
    public CertValidatorException(String message, Throwable cause, int reason, X509Certificate certificate,
            Date revocationTime, CRLReason revocationReason) {
        super(message, cause);
        this.baseMessage = message;
        this.reason = reason;
        this.certificate = certificate;
    }

    /**
     * Wraps a failure under a longer message (e.g. with failover messages appended). The reason,
     * certificate and base message are those of the cause.
     */
    public CertValidatorException(String message, CertValidatorException cause) {
        super(message, cause);
        this.baseMessage = cause.getBaseMessage();
        this.reason = cause.getReason();
        this.certificate = cause.getCertificate();
    }

    public int getReason() {
        return reason;
    }

    /**
     * @return the message as first given, without text appended by wrapping exceptions
     */
    public String getBaseMessage() {
        return baseMessage;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }
}
