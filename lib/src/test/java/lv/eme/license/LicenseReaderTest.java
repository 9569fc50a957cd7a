/*
 * Checks that a license, key=value lines followed by a signature line, is read only when that
 * signature verifies with the reader's public key. Two RSA key pairs are made once for all tests.
 * sign() appends a SHA256withRSA signature line over the exact UTF-8 text. read() always verifies
 * with the first pair's public key, so signing with the second pair stands for a license signed by
 * another key. Each test builds its license text, signs it and hands it to read().
 */
package lv.eme.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseReaderTest {

    private static final String FIELDS = "version=2\ntype=Standard\nproductName=galroLia Java Libraries\n";

    private static KeyPair keyPair;
    private static KeyPair otherKeyPair;

    @BeforeAll
    static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        otherKeyPair = generator.generateKeyPair();
    }

    /**
     * The signature covers the text exactly as given, LF line ends included, and is appended after
     * it, so the reader has to verify over everything before the signature line.
     */
    private static String sign(String text, KeyPair pair) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return text + "signature=" + java.util.Base64.getEncoder().encodeToString(signer.sign()) + "\n";
    }

    private static License read(String license) throws Exception {
        return LicenseReader.read((RSAPublicKey) keyPair.getPublic(), new StringReader(license));
    }

    @Test
    void signedLicenseIsRead() throws Exception {
        String text = FIELDS + "expiryDate=2030-01-01\n";
        // CRLF line ends do not change the signed text.
        License license = read(sign(text, keyPair).replace("\n", "\r\n"));
        assertEquals("2", license.getVersion());
        assertEquals("Standard", license.getType());
        assertEquals("galroLia Java Libraries", license.getProductName());
        // The expiry date is expected as midnight UTC of the given day.
        assertEquals(Instant.parse("2030-01-01T00:00:00Z"), license.getExpiryDate().toInstant());

        // A license with no expiryDate line still reads, with a null expiry date.
        assertNull(read(sign(FIELDS, keyPair)).getExpiryDate());
    }

    @Test
    void licenseThatDoesNotVerifyIsRefused() throws Exception {
        String signed = sign(FIELDS, keyPair);
        // A field changed after signing, a line added after the signature line, another signer and
        // no signature line at all must each fail with SignatureException, not some other error.
        assertThrows(SignatureException.class, () -> read(signed.replace("type=Standard", "type=Development")));
        assertThrows(SignatureException.class, () -> read(signed + "type=Development\n"));
        assertThrows(SignatureException.class, () -> read(sign(FIELDS, otherKeyPair)));
        assertThrows(SignatureException.class, () -> read(FIELDS));
    }
}
