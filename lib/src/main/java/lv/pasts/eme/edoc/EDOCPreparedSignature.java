package lv.pasts.eme.edoc;

import lv.pasts.eme.tsp.TimeStamp;

/**
 * A signature signed outside the library: sign {@link #getDocumentDigest()} (a DER DigestInfo)
 * with the "NONEwithRSA" operation, then {@link #setSignatureValue(byte[])}, for time-stamped
 * levels {@link #setTimeStamp(TimeStamp)} over {@link #getSignatureValueImprintDigest()}, and
 * {@link #complete()}.
 */
public interface EDOCPreparedSignature extends EDOCSignature {

    byte[] getDocumentDigest() throws EDOCException;

    void setSignatureValue(byte[] signatureValue) throws EDOCException;

    /**
     * @return the message imprint the signature time stamp must carry
     */
    byte[] getSignatureValueImprintDigest();

    void setTimeStamp(TimeStamp timeStamp) throws EDOCException;

    void complete() throws EDOCException;

    boolean isCompleted();
}
