package lv.pasts.eme.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncodingTest {

    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    /** SHA-1("abc"), FIPS 180 test vector. */
    private static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @Test
    void base64DecodeSkipsWhitespaceAndRejectsOtherCharacters() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String encoded = Base64.encode(data);
        String wrapped = " " + encoded.substring(0, 40) + "\r\n\t" + encoded.substring(40) + "\n";
        assertArrayEquals(data, Base64.decode(wrapped));
        assertThrows(IllegalArgumentException.class, () -> Base64.decode(encoded.substring(0, 40) + "*" + encoded.substring(40)));
    }

    @Test
    void hexIsLowercaseWithoutSeparatorsAndToleratesNull() {
        assertEquals("00ff0aa0", StringUtilities.hex(new byte[] {0, (byte) 0xff, 0x0a, (byte) 0xa0}));
        assertNull(StringUtilities.hex((byte[]) null));
        assertEquals("2f07bcaf656b4107589d83230c9fea20",
            StringUtilities.hex(new BigInteger("2f07bcaf656b4107589d83230c9fea20", 16)));
        assertEquals("00 ff 0a", StringUtilities.hexSplitted(new byte[] {0, (byte) 0xff, 0x0a}));
        assertArrayEquals(new byte[] {0, (byte) 0xff, 0x0a}, StringUtilities.hexToBytes("00FF0a"));
        assertArrayEquals(new byte[] {0, (byte) 0xff, 0x0a}, StringUtilities.hexToBytes("00 ff 0a"));
        assertThrows(IllegalArgumentException.class, () -> StringUtilities.hexToBytes("abc"));
        assertThrows(IllegalArgumentException.class, () -> StringUtilities.hexToBytes("zz"));
    }

    @Test
    void digestsAgreeOverBytesStreamsAndFiles(@TempDir Path dir) throws Exception {
        assertEquals(SHA1_ABC, StringUtilities.hex(DigestGenerator.digestSHA1(ABC)));
        assertEquals(SHA1_ABC, StringUtilities.hex(DigestGenerator.digest(new ByteArrayInputStream(ABC), "SHA-1")));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            StringUtilities.hex(DigestGenerator.digest(ABC, "SHA-256")));

        File file = dir.resolve("abc.bin").toFile();
        Files.write(file.toPath(), ABC);
        String expected = java.util.Base64.getEncoder().encodeToString(StringUtilities.hexToBytes(SHA1_ABC));
        assertEquals(expected, DigestGenerator.digestSHA1EncodeBase64(file));
        assertEquals(expected, DigestGenerator.digestSHA1EncodeBase64(ABC));
    }
}
