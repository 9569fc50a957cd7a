/*
 * Validates one XAdES signature by supplying the base validator with data read from an
 * EDocSignatureImpl: time-stamp tokens, certificate and revocation values, algorithm tables and
 * the signature value digest. The constructor reads the signing certificate and the claimed
 * signing time into inherited fields, and the checks below rely on those fields. Two checks are
 * computed here. The first verifies the signature value over the canonicalized SignedInfo. The
 * second covers every reference digest together with the CertDigest binding of the signing
 * certificate. Failures are recorded in ValidationResult objects rather than thrown, except digest
 * errors, which surface as IllegalStateException.
 */
package lv.galrolia.edoc;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.galrolia.util.XmlDocument;
import lv.galrolia.validation.AbstractSignatureValidator;
import lv.galrolia.validation.SignatureType;
import lv.galrolia.validation.ValidationPolicy;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationType;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Element;

/**
 * Validates one eDoc 2.0 (XAdES) signature: the common checks of
 * {@link AbstractSignatureValidator}, plus the signature value, the reference digests and the
 * binding of SigningCertificate(V2) to the KeyInfo certificate.
 */
class SignatureValidator extends AbstractSignatureValidator {

    private static final Logger LOG = LogManager.getLogger(SignatureValidator.class);

    private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    private final EDocSignatureImpl signature;

    /** @param policy validation policy, or null; the EU trusted lists are used */
    SignatureValidator(EDocSignatureImpl signature, ValidationPolicy policy) {
        super(signature.getId(), signature.getProfile(), signature.getSignatureMethodAlgorithm(), true, policy);
        this.signature = signature;
        try {
            // Both reads share one try block, so if the certificate read throws, the claimed
            // signing time is not read either.
            signingCertificate = signature.getSigningCertificate();
            claimedSigningTime = signature.getClaimedSigningTime();
        } catch (EDoc2Exception e) {
            // left null: the certificate checks then fail
            LOG.warn(e.getMessage(), e);
        }
    }

    @Override
    protected TimeStamp getTimeStamp() throws Exception {
        // Only the first signature time-stamp token reaches the base validator. A null or empty
        // list gives null, which means no time-stamp.
        List<byte[]> tokens = signature.getSignatureTimestamps();
        return (tokens == null || tokens.isEmpty()) ? null : new TimeStamp(tokens.get(0));
    }

    @Override
    protected List<byte[]> getCertValues() throws Exception {
        return signature.getCertificateValues();
    }

    @Override
    protected List<byte[]> getOcspValues() throws Exception {
        return signature.getOCSPResponses();
    }

    @Override
    protected List<byte[]> getCrlValues() throws Exception {
        return signature.getCRLs();
    }

    @Override
    protected boolean isSignatureMethodSupported(String signatureMethodAlgorithm) {
        // Support is judged by the JCA name appearing among the map's values, so any URI that maps
        // to a name such as "SHA256withRSA" makes that name supported.
        return EDocSignatureImpl.signatureMethodJceMap.containsValue(signatureMethodAlgorithm);
    }

    @Override
    protected boolean isSignatureMethodDeprecated(String signatureMethodAlgorithm) {
        // A method counts as deprecated when any deprecated URI maps to the same JCA name. Because
        // get returns null for an absent key, each deprecated URI has to be a key of
        // signatureMethodJceMap.
        for (String uri : EDocSignatureImpl.deprecatedSignatureMethods) {
            if (EDocSignatureImpl.signatureMethodJceMap.get(uri).equals(signatureMethodAlgorithm)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Map<String, String> getSupportedDigestAlgorithms() {
        return EDocSignatureImpl.digestOidNames;
    }

    @Override
    protected Set<String> getDeprecatedDigestAlgorithms() {
        return EDocSignatureImpl.deprecatedDigestOids;
    }

    @Override
    protected byte[] getSignatureValueDigest(String digestAlgorithm, String canonicalizationMethod) {
        try {
            return signature.computeSignatureValueDigest(digestAlgorithm, canonicalizationMethod);
        } catch (EDoc2Exception e) {
            // The overridden method declares no checked exceptions, so the EDoc2Exception is
            // rethrown unchecked.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    protected byte[] getTimeStampMessageImprintDigest(String digestAlgorithm, String canonicalizationMethod) {
        // The time-stamp imprint is the digest of the signature value, so both checks share one
        // computation.
        return getSignatureValueDigest(digestAlgorithm, canonicalizationMethod);
    }

    /** The signature value against the canonicalized SignedInfo and the signing certificate. */
    @Override
    protected ValidationResult getSignatureValueResult() {
        ValidationResult result = new ValidationResult(ValidationType.SIGNATURE_VALUE);
        try {
            byte[] value = signature.getSignatureValue();
            // A missing value is reported before a missing certificate, and only one failure is
            // recorded.
            if (value == null || value.length == 0) {
                result.checkFailed("Signature value is missing");
            } else if (signingCertificate == null) {
                result.checkFailed("Signing certificate is missing");
            } else {
                SignedInfo signedInfo = signature.xmlSignature.getSignedInfo();
                SignatureAlgorithm algorithm = signedInfo.getSignatureAlgorithm();
                // The algorithm comes from the SignedInfo SignatureMethod and is verified with the
                // signing certificate's public key over the canonical SignedInfo bytes.
                algorithm.initVerify(signingCertificate.getPublicKey());
                algorithm.update(signedInfo.getCanonicalizedOctetStream());
                if (algorithm.verify(value)) {
                    result.checkPassed();
                } else {
                    result.checkFailed("Invalid signature value");
                }
            }
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            result.checkFailed(e.getMessage());
        }
        return result;
    }

    /**
     * The digest of every reference (data objects and SignedProperties), and the signing
     * certificate digest of the signed properties against the KeyInfo certificate.
     */
    @Override
    protected List<ValidationResult> getSignatureSpecificResults() {
        // One result covers all references plus the certificate binding. Its description is the
        // reference count, for example "3" for two data objects and SignedProperties.
        ValidationResult result = new ValidationResult(ValidationType.SIGNATURE_EDOC_DATA_OBJECT_REFERENCES);
        boolean passed = true;
        try {
            SignedInfo signedInfo = signature.xmlSignature.getSignedInfo();
            result.setDescription(String.valueOf(signedInfo.getLength()));
            for (int i = 0; i < signedInfo.getLength(); i++) {
                Reference reference = signedInfo.item(i);
                boolean valid;
                try {
                    // verify recomputes the reference digest. An exception counts as invalid, so
                    // the remaining references are still checked.
                    valid = reference.verify();
                } catch (Exception e) {
                    LOG.warn(e.getMessage(), e);
                    valid = false;
                }
                if (!valid) {
                    // Each failing reference adds its own message, and passed ensures checkPassed
                    // runs only when nothing failed.
                    passed = false;
                    result.checkFailed("Invalid reference: " + reference.getURI());
                }
            }
            // The binding is checked even after reference failures, so every problem is reported
            // together.
            if (!isSigningCertificateBound()) {
                passed = false;
                result.checkFailed("Signing certificate does not match the signed SigningCertificate");
            }
            if (passed) {
                result.checkPassed();
            }
        } catch (Exception e) {
            // An exception outside the per-reference try, such as one from reading SignedInfo or
            // from the binding check, records its message as a failure and skips checkPassed.
            LOG.warn(e.getMessage(), e);
            result.checkFailed(e.getMessage());
        }
        List<ValidationResult> results = new ArrayList<ValidationResult>();
        results.add(result);
        return results;
    }

    /** Whether the first CertDigest of SigningCertificate(V2) is the KeyInfo certificate's. */
    private boolean isSigningCertificateBound() throws Exception {
        Element properties = signature.qualifyingProperties.getSignedProperties().getElement();
        // SigningCertificateV2 takes precedence, and the older SigningCertificate element is used
        // only when V2 is absent.
        Element signingCertificateElement = XmlDocument.getFirstElementNS(properties, "SigningCertificateV2", XADES_NS);
        if (signingCertificateElement == null) {
            signingCertificateElement = XmlDocument.getFirstElementNS(properties, "SigningCertificate", XADES_NS);
        }
        // With no element or no signing certificate the binding counts as failed.
        if (signingCertificateElement == null || signingCertificate == null) {
            return false;
        }
        // Only the first CertDigest is compared, and any later ones are ignored.
        Element certDigest = XmlDocument.getFirstElementNS(signingCertificateElement, "CertDigest", XADES_NS);
        Element digestMethod = XmlDocument.getFirstElementNS(certDigest, "DigestMethod", XMLDSIG_NS);
        Element digestValue = XmlDocument.getFirstElementNS(certDigest, "DigestValue", XMLDSIG_NS);
        // The DigestMethod URI is translated to a JCA name for MessageDigest.getInstance.
        String algorithm = JCEMapper.translateURItoJCEID(digestMethod.getAttribute("Algorithm"));
        byte[] expected = Base64.decode(digestValue.getTextContent().trim());
        // The decoded DigestValue is compared with the digest of the certificate's encoded form,
        // so a different certificate with the same key still fails.
        return MessageDigest.isEqual(expected,
                MessageDigest.getInstance(algorithm).digest(signingCertificate.getEncoded()));
    }

    @Override
    protected SignatureType getSignatureType() {
        return SignatureType.EDOC_V2;
    }
}
