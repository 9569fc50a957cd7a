package lv.galrolia.pdf;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.pdf.revision.PdfRevisionChecker;
import lv.galrolia.pdf.signature.SignatureAlgorithms;
import lv.galrolia.validation.AbstractSignatureValidator;
import lv.galrolia.validation.SignatureType;
import lv.galrolia.validation.ValidationPolicy;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationType;
import lv.pasts.eme.tsp.TimeStamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validates one PDF signature: the common checks of {@link AbstractSignatureValidator}, plus the
 * CMS signature over the signed byte ranges and, when the setting
 * {@value ConfigManager#KEY_PDF_VALIDATION_CHECK_REVISION} is true, the changes made to the
 * document after the signature.
 */
class SignatureDocumentValidator extends AbstractSignatureValidator {

    private static final Logger LOG = LogManager.getLogger(SignatureDocumentValidator.class);

    private final PdfSignatureImpl signature;

    /**
     * @param policy validation policy, or null; the EU trusted lists are used
     */
    SignatureDocumentValidator(PdfSignatureImpl signature, ValidationPolicy policy) throws PdfException {
        super(signature.getId(), signature.getProfile(), signature.getSignatureMethodAlgorithm(), true, policy);
        this.signature = signature;
        signingCertificate = signature.getSigningCertificate();
        claimedSigningTime = signature.getClaimedSigningTime();
    }

    /**
     * @return the signature timestamp, else the document timestamp that follows the signature
     */
    @Override
    protected TimeStamp getTimeStamp() throws Exception {
        byte[] token = signature.getSignatureTimestamp();
        if (token == null) {
            token = signature.getDocumentTimestamp();
        }
        return token != null ? new TimeStamp(token) : null;
    }

    @Override
    protected List<byte[]> getCertValues() throws Exception {
        return signature.getCerts();
    }

    @Override
    protected List<byte[]> getOcspValues() throws Exception {
        return signature.getOCSPs();
    }

    @Override
    protected List<byte[]> getCrlValues() throws Exception {
        return signature.getCRLs();
    }

    @Override
    protected boolean isSignatureMethodSupported(String signatureMethodAlgorithm) {
        return SignatureAlgorithms.isSupported(signatureMethodAlgorithm);
    }

    @Override
    protected boolean isSignatureMethodDeprecated(String signatureMethodAlgorithm) {
        return SignatureAlgorithms.isDeprecated(signatureMethodAlgorithm);
    }

    @Override
    protected Map<String, String> getSupportedDigestAlgorithms() {
        return SignatureAlgorithms.DIGEST_ALGORITHMS;
    }

    @Override
    protected Set<String> getDeprecatedDigestAlgorithms() {
        return SignatureAlgorithms.DEPRECATED_DIGEST_ALGORITHMS;
    }

    @Override
    protected byte[] getSignatureValueDigest(String digestAlgorithm, String canonicalizationMethod) {
        try {
            return signature.getSignatureValueDigest(digestAlgorithm);
        } catch (PdfException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The digest a timestamp covers: of the signature value for a signature timestamp, of the
     * timestamp's byte ranges for a document timestamp.
     */
    @Override
    protected byte[] getTimeStampMessageImprintDigest(String digestAlgorithm, String canonicalizationMethod) {
        try {
            if (signature.getSignatureTimestamp() != null) {
                return signature.getSignatureValueDigest(digestAlgorithm);
            }
            return signature.digestByteRange(digestAlgorithm);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The CMS signature over the signed byte ranges and, for SHA-1, a check for a collision
     * attack on those bytes.
     */
    @Override
    protected ValidationResult getSignatureValueResult() {
        ValidationResult result = new ValidationResult(ValidationType.SIGNATURE_VALUE);
        try {
            if (!signature.validateSignature("BC")) {
                result.checkFailed("Invalid signature value");
            } else if (signatureMethodAlgorithm != null && signatureMethodAlgorithm.startsWith("SHA1with")
                    && signature.hasSha1Collision()) {
                result.checkFailed("SHA-1 collision attack detected");
            } else {
                result.checkPassed();
            }
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            result.checkFailed(e.getMessage());
        }
        checkRevisions(result);
        return result;
    }

    /**
     * When the setting is on and the document was updated after the signature, the update must
     * only make allowed changes (later signatures, timestamps, validation data, comments, ...).
     */
    private void checkRevisions(ValidationResult result) {
        if (!Boolean.parseBoolean(ConfigManager.getProperty(ConfigManager.KEY_PDF_VALIDATION_CHECK_REVISION, "false"))) {
            return;
        }
        try {
            PdfDocument document = signature.document;
            int[] byteRange = document.getSignature(signature.getId()).getByteRange();
            long signedEnd = (long) byteRange[2] + byteRange[3];
            File file = document.getWorkingFile();
            if (signedEnd < file.length()) {
                String reason = PdfRevisionChecker.check(file, document.tempDirectory, signedEnd, document.pdDocument);
                if (reason != null) {
                    result.checkFailed("Document changed after signing: " + reason);
                }
            }
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            result.checkFailed(e.getMessage());
        }
    }

    /**
     * None: the revision check belongs to the signature value result.
     */
    @Override
    protected List<ValidationResult> getSignatureSpecificResults() {
        return Collections.emptyList();
    }

    @Override
    protected SignatureType getSignatureType() {
        return signature.getSignatureType();
    }
}
