package lv.eme.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Properties;

import lv.pasts.eme.util.Base64;

/**
 * Reads a signed licence text and verifies its signature.
 * <p>
 * Format: lines of {@code name=value}; blank lines are ignored.
 * </p>
 * <pre>
 * version=2
 * type=Standard
 * productName=galroLia Java Libraries
 * expiryDate=2030-01-01
 * signature=&lt;Base64&gt;
 * </pre>
 * <ul>
 * <li>{@code expiryDate} is optional; it is an ISO date ({@code yyyy-MM-dd}) and the licence stops
 * being valid at 00:00 UTC of that day. Without it the licence does not expire.</li>
 * <li>{@code signature} is the Base64 SHA256withRSA signature of the signed text: the other
 * non-blank lines, each with surrounding white space removed and ended by "\n", in UTF-8. For a
 * file with "\n" line ends, no stray blanks and the signature as the last line, that is the file's
 * content up to the signature line.</li>
 * </ul>
 * The fields are read only from a text whose signature verifies.
 */
public final class LicenseReader {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private static final String FIELD_SIGNATURE = "signature=";

    private LicenseReader() {
    }

    /**
     * Reads a licence and verifies its signature with the key. The reader is not closed.
     *
     * @param publicKey the key the licence must be signed with
     * @param reader the licence text
     * @return the licence
     * @throws SignatureException if the licence has no signature or the signature does not verify
     * @throws GeneralSecurityException if the signature cannot be checked (for example a bad key)
     * @throws IOException if the text cannot be read
     */
    public static License read(RSAPublicKey publicKey, Reader reader) throws IOException, GeneralSecurityException {

        StringBuilder signedText = new StringBuilder();
        String signatureValue = null;

        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(FIELD_SIGNATURE)) {
                signatureValue = line.substring(FIELD_SIGNATURE.length());
            } else if (!line.isEmpty()) {
                signedText.append(line).append('\n');
            }
        }
        if (signatureValue == null) {
            throw new SignatureException("License is not signed");
        }

        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(publicKey);
        verifier.update(signedText.toString().getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.decode(signatureValue))) {
            throw new SignatureException("License signature does not verify");
        }

        Properties fields = new Properties();
        fields.load(new StringReader(signedText.toString()));
        String expiry = fields.getProperty("expiryDate");
        Date expiryDate = (expiry != null)
            ? Date.from(LocalDate.parse(expiry).atStartOfDay(ZoneOffset.UTC).toInstant()) : null;
        return new License(fields.getProperty("version"), fields.getProperty("type"),
            fields.getProperty("productName"), expiryDate);
    }
}
