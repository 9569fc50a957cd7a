package lv.pasts.eme.edoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import lv.galrolia.util.SHA1DC;
import lv.galrolia.util.Stream;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.xades.XmlHelper;

import org.w3c.dom.Element;

/**
 * The SHA-1 digest of one part of an eDoc 1.x document that a signature covers, named by the
 * part's reference (see {@link EdocDocument#computeId}).
 */
final class SectionReference {

    private final EdocPreparedSignatureImpl signature;

    private final String reference;

    /** The digest the signature holds, null for a new reference */
    private final byte[] signedDigest;

    /**
     * A reference to a part, for a new signature.
     */
    SectionReference(EdocPreparedSignatureImpl signature, String referenceURI) throws EDOCException {
        this.signature = signature;
        this.reference = referenceURI;
        this.signedDigest = null;
        part();
    }

    /**
     * The reference held by a signature's section_reference element.
     */
    SectionReference(EdocPreparedSignatureImpl signature, Element sectionReference) {
        this.signature = signature;
        this.reference = sectionReference.getAttributeNS(null, XmlHelper.SECTION_REFERENCE_ATTRIBUTE);
        this.signedDigest = Base64.decode(sectionReference.getTextContent());
    }

    private File part() throws EDOCException {
        return signature.getEdoc().resolveReference(reference);
    }

    /**
     * @return SHA-1 of the part as it is now
     */
    byte[] getDigest() throws EDOCException {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(part());
            Stream.update(in, digest);
            return digest.digest();
        } catch (EDOCException exc) {
            throw exc;
        } catch (Exception exc) {
            throw new EDOCException("Could not digest part '" + reference + "': " + exc.getMessage(), exc, 1);
        } finally {
            Stream.closeCloseable(in);
        }
    }

    /**
     * @return true when the part still has the digest the signature holds
     */
    boolean validate() throws EDOCException {
        return MessageDigest.isEqual(signedDigest, getDigest());
    }

    /**
     * @return true when the part carries a SHA-1 collision attack, so its SHA-1 proves nothing
     */
    boolean hasSha1Collision() throws EDOCException {
        InputStream in = null;
        try {
            SHA1DC sha1 = new SHA1DC();
            in = new FileInputStream(part());
            sha1.engineUpdate(in);
            sha1.engineDigest();
            return sha1.isCollision();
        } catch (EDOCException exc) {
            throw exc;
        } catch (Exception exc) {
            throw new EDOCException("Could not digest part '" + reference + "': " + exc.getMessage(), exc, 1);
        } finally {
            Stream.closeCloseable(in);
        }
    }
}
