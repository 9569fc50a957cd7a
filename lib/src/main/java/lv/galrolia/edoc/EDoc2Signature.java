package lv.galrolia.edoc;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import lv.galrolia.validation.SignatureProfile;
import lv.galrolia.validation.ValidationPolicy;
import lv.galrolia.validation.ValidationResult;

/**
 * A XAdES signature of an {@link EDoc2} container. What may still be changed depends on the
 * profile: see {@link #basicSignature()}, {@link #qualifiedSignature()} and
 * {@link #archivedSignature()}.
 */
public interface EDoc2Signature {

    String getId();

    SignatureProfile getProfile();

    /** @return the JCA name of the signature method, e.g. "SHA256withRSA" */
    String getSignatureMethodAlgorithm();

    X509Certificate getSigningCertificate() throws EDoc2Exception;

    byte[] getSignatureValue() throws EDoc2Exception;

    Date getClaimedSigningTime() throws EDoc2Exception;

    List<String> getSignerClaimedRoles();

    /** @return the production place, or null when there is none */
    SignatureProductionPlace getSignatureProductionPlace();

    /** @return the encoded signature time-stamp tokens */
    List<byte[]> getSignatureTimestamps() throws EDoc2Exception;

    /** @return the encoded certificates of CertificateValues */
    List<byte[]> getCertificateValues() throws EDoc2Exception;

    /** @return the encoded OCSP responses of RevocationValues, or null */
    List<byte[]> getOCSPResponses() throws EDoc2Exception;

    /** @return the encoded CRLs of RevocationValues, or null */
    List<byte[]> getCRLs() throws EDoc2Exception;

    /** @return the encoded archive time-stamp tokens */
    List<byte[]> getArchiveTimestamps() throws EDoc2Exception;

    /** @throws EDoc2Exception unless this is a basic signature with no value yet */
    EDoc2BasicSignature basicSignature() throws EDoc2Exception;

    /** @throws EDoc2Exception unless this is a basic or qualified signature */
    EDoc2QualifiedSignature qualifiedSignature() throws EDoc2Exception;

    /** @throws EDoc2Exception unless this is a qualified or archived signature */
    EDoc2ArchivedSignature archivedSignature() throws EDoc2Exception;

    ValidationResult validate();

    ValidationResult validate(ValidationPolicy policy);
}
