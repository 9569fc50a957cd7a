package lv.galrolia.pdf.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.cms.CMSObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.cms.CMSTypedData;

/**
 * Signed data read from a stream (the signed byte ranges of a PDF), for detached CMS. The stream
 * can be written once.
 */
class StreamProcessable implements CMSTypedData {

    private final InputStream in;

    StreamProcessable(InputStream in) {
        this.in = in;
    }

    @Override
    public ASN1ObjectIdentifier getContentType() {
        return CMSObjectIdentifiers.data;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        in.transferTo(out);
    }

    @Override
    public Object getContent() {
        return in;
    }
}
