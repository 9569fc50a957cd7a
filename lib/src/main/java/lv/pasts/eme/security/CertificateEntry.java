package lv.pasts.eme.security;

import java.security.cert.X509Certificate;

/**
 * Certificate offered for selection, with its alias and the serial number of its token
 */
public class CertificateEntry {

    /** Alias */
    private final String alias;

    /** Certificate */
    private final X509Certificate certificate;

    /** Token serial number */
    private final String tokenSerial;

    /**
     * Creates new CertificateEntry
     * @param alias Alias
     * @param certificate Certificate
     * @param tokenSerial Token serial number
     */
    public CertificateEntry(String alias, X509Certificate certificate, String tokenSerial) {
        this.alias = alias;
        this.certificate = certificate;
        this.tokenSerial = tokenSerial;
    }

    /**
     * Returns alias
     * @return Alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Returns certificate
     * @return Certificate
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns serial number of the token holding the certificate
     * @return Token serial number
     */
    public String getTokenSerial() {
        return tokenSerial;
    }
}
