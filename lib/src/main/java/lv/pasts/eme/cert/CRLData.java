package lv.pasts.eme.cert;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;

/**
 * An X.509 CRL, with the local cache file it was read from, if any.
 */
public class CRLData {

    private final X509CRL crl;

    private final File file;

    /**
     * @param crl  the CRL
     * @param file the cached CRL file (see {@link CRLManager}), or <code>null</code>
     */
    public CRLData(X509CRL crl, File file) {
        this.crl = crl;
        this.file = file;
    }

    public X509CRL getCRL() {
        return crl;
    }

    /**
     * Writes the DER encoded CRL: the cached file's bytes when there is a file, else the CRL's
     * encoding.
     */
    public void writeCRL(OutputStream out) throws IOException, CRLException {
        if (file != null && file.isFile()) {
            Files.copy(file.toPath(), out);
        } else {
            out.write(crl.getEncoded());
        }
    }
}
