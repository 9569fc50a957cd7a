/*
 * Pairs a signature, fixed when the holder is built, with an optional document timestamp that
 * stays null until setDocTimestamp is called and may be replaced by later calls.
 */
package lv.galrolia.pdf.pdfbox;

import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class SignatureHolder {

    private final PDSignature signature;
    private PDSignature docTimestamp;

    public SignatureHolder(PDSignature signature) {
        this.signature = signature;
    }

    public PDSignature getSignature() {
        return signature;
    }

    public PDSignature getDocTimestamp() {
        return docTimestamp;
    }

    public void setDocTimestamp(PDSignature docTimestamp) {
        this.docTimestamp = docTimestamp;
    }
}
