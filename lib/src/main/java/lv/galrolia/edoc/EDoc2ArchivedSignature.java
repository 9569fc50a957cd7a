package lv.galrolia.edoc;

import java.util.List;

/**
 * A signature with validation data that takes archive time-stamps (LTA).
 */
public interface EDoc2ArchivedSignature extends EDoc2Signature {

    /**
     * @param messageDigestAlgorithm JCA digest name, e.g. "SHA-256"
     * @return the imprint for a new archive time-stamp
     */
    byte[] calculateArchiveValueDigest(String messageDigestAlgorithm) throws EDoc2Exception;

    void addArchiveData(byte[] archiveTimestamp,
                        List<byte[]> archiveTimestampCertificates,
                        List<byte[]> archiveTimestampOCSPValues,
                        List<byte[]> archiveTimestampCRLValues) throws EDoc2Exception;

    /** Writes the signature into the container. */
    void complete() throws EDoc2Exception;
}
