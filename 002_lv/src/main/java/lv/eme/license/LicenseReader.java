package lv.eme.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * <li>{@code version}, {@code type} and {@code productName} are required.</li>
 * <li>{@code expiryDate} is optional; it is an ISO date ({@code yyyy-MM-dd}) and the licence stops
 * being valid at 00:00 UTC of that day. Without it the licence does not expire.</li>
 * <li>{@code signature} is the last line. Its value is the Base64 SHA256withRSA signature of the
 * signed text: the non-blank lines before it, each with surrounding white space removed and ended
 * by "\n", in UTF-8. For a file with "\n" line ends and no stray blanks, that is the file's content
 * up to the signature line.</li>
 * <li>Any other field name, a field given twice, a line without "=", a missing signature or
 * anything after the signature line makes the licence invalid.</li>
 * </ul>
 */
public final class LicenseReader {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private static final String FIELD_VERSION = "version";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_PRODUCT_NAME = "productName";
    private static final String FIELD_EXPIRY_DATE = "expiryDate";
    private static final String FIELD_SIGNATURE = "signature";

    private LicenseReader() {
    }

    /**
     * Reads a licence and verifies its signature with the key. The reader is not closed.
     *
     * @param publicKey the key the licence must be signed with
     * @param reader the licence text
     * @return the licence
     * @throws SignatureException if the signature does not verify
     * @throws GeneralSecurityException if the signature cannot be checked (for example a bad key)
     * @throws IOException if the text cannot be read or is not a licence in the format above
     */
    public static License read(RSAPublicKey publicKey, Reader reader) throws IOException, GeneralSecurityException {

        StringBuilder signedText = new StringBuilder();
        List<String> fieldLines = new ArrayList<>();
        String signatureValue = null;

        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (signatureValue != null) {
                throw new IOException("Invalid license: text after the signature");
            }
            if (line.startsWith(FIELD_SIGNATURE + "=")) {
                signatureValue = line.substring(FIELD_SIGNATURE.length() + 1);
            } else {
                fieldLines.add(line);
                signedText.append(line).append('\n');
            }
        }
        if (signatureValue == null) {
            throw new IOException("Invalid license: no signature");
        }

        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signatureValue);
        } catch (IllegalArgumentException exc) {
            throw new SignatureException("Invalid license signature encoding", exc);
        }
        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(publicKey);
        verifier.update(signedText.toString().getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(signatureBytes)) {
            throw new SignatureException("License signature does not verify");
        }

        Map<String, String> fields = new HashMap<>();
        for (String fieldLine : fieldLines) {
            int separator = fieldLine.indexOf('=');
            if (separator < 0) {
                throw new IOException("Invalid license line: " + fieldLine);
            }
            String name = fieldLine.substring(0, separator).trim();
            String value = fieldLine.substring(separator + 1).trim();
            if (!FIELD_VERSION.equals(name) && !FIELD_TYPE.equals(name) && !FIELD_PRODUCT_NAME.equals(name)
                && !FIELD_EXPIRY_DATE.equals(name)) {
                throw new IOException("Unknown license field: " + name);
            }
            if (fields.put(name, value) != null) {
                throw new IOException("License field given twice: " + name);
            }
        }

        Date expiryDate = null;
        String expiry = fields.get(FIELD_EXPIRY_DATE);
        if (expiry != null) {
            try {
                expiryDate = Date.from(LocalDate.parse(expiry).atStartOfDay(ZoneOffset.UTC).toInstant());
            } catch (DateTimeParseException exc) {
                throw new IOException("Invalid license expiryDate: " + expiry, exc);
            }
        }
        return new License(required(fields, FIELD_VERSION), required(fields, FIELD_TYPE),
            required(fields, FIELD_PRODUCT_NAME), expiryDate);
    }

    private static String required(Map<String, String> fields, String name) throws IOException {
        String value = fields.get(name);
        if (value == null || value.isEmpty()) {
            throw new IOException("License field missing: " + name);
        }
        return value;
    }
}
