package lv.pasts.eme.tsp;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import lv.galrolia.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.galrolia.org.bouncycastle.v170.cms.CMSSignedData;
import lv.galrolia.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampToken;

/**
 * An RFC 3161 time-stamp token.
 */
public class TimeStamp {

    private final TimeStampToken token;

    public TimeStamp(TimeStampToken token) {
        this.token = token;
    }

    /**
     * @param encoded DER encoded TimeStampToken (CMS SignedData)
     * @throws TSPException 21 if it cannot be parsed
     */
    public TimeStamp(byte[] encoded) throws TSPException {
        try {
            this.token = new TimeStampToken(new CMSSignedData(encoded));
        } catch (Exception exc) {
            throw new TSPException("Could not parse TimeStamp: " + exc.getMessage(), exc, 21);
        }
    }

    public Date getGenTime() {
        return token.getTimeStampInfo().getGenTime();
    }

    /**
     * @return the TSA certificate included in the token that matches its signer id, or
     *         <code>null</code> when it is not included
     */
    public X509Certificate getSigningCertificate() throws TSPException {
        try {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
            if (matches.isEmpty()) {
                return null;
            }
            return new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
        } catch (Exception exc) {
            throw new TSPException("Could not read TimeStamp signing certificate: " + exc.getMessage(), exc, 31);
        }
    }

    /**
     * Verifies the token's signature with the TSA's public key.
     *
     * @throws TSPException 31 if the signature does not verify
     */
    public void validateSignature(PublicKey publicKey) throws TSPException {
        boolean valid;
        try {
            valid = token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(publicKey));
        } catch (Exception exc) {
            throw new TSPException("Could not verify TimeStamp signature: " + exc.getMessage(), exc, 31);
        }
        if (!valid) {
            throw new TSPException("TimeStamp signature is not valid", 31);
        }
    }

    public byte[] getEncoded() throws IOException {
        return token.getEncoded();
    }

    public byte[] getMessageImprintDigest() {
        return token.getTimeStampInfo().getMessageImprintDigest();
    }

    /**
     * @return the dotted OID of the message imprint's digest algorithm
     */
    public String getMessageImprintAlgOID() {
        return token.getTimeStampInfo().getMessageImprintAlgOID().getId();
    }

    /**
     * @return the canonicalization method of the time-stamped XML data; RFC 3161 tokens carry
     *         none, so this is <code>null</code> and the caller's default applies
     */
    public String getCanonicalizationMethod() {
        return null;
    }
}
