/*
 * Checks the conversion of ECDSA signature values between the DER SEQUENCE form and the
 * fixed-width raw r||s form, and the RFC 3986 percent-encoding of paths. The first test signs real
 * data with a fresh secp256r1 key, converts the signature both ways and verifies the result. It
 * then converts a hand-built raw value with leading zero bytes and expects a DER length that only
 * minimal INTEGERs give.
 */
package lv.galrolia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import org.junit.jupiter.api.Test;

class EncodingsTest {

    @Test
    void ecdsaSignatureValueConvertsBetweenDerAndRaw() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
        // The curve order sets the width of each raw half: for secp256r1 it is 32 bytes, so a raw
        // value is 64 bytes.
        BigInteger order = ((ECPublicKey) keyPair.getPublic()).getParams().getOrder();
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);

        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(data);
        byte[] der = signer.sign();

        byte[] raw = AlgorithmUtils.ecdsaSignatureValueDerToRaw(order, der);
        assertEquals(64, raw.length);
        assertTrue(AlgorithmUtils.isASN1Sequence(der));
        assertFalse(AlgorithmUtils.isASN1Sequence(raw));
        byte[] back = AlgorithmUtils.ecdsaSignatureValueRawToDer(order, raw);
        // Converting back must give the provider's DER byte for byte, so the encoder has to drop
        // the zero padding that the raw form adds; the verify call then shows the bytes are still
        // a valid signature.
        assertArrayEquals(der, back);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(back));

        // r = 0x30 0x10 00..00 (looks like a SEQUENCE header), s = 1: both padded to 32 bytes
        byte[] padded = new byte[64];
        // The first two bytes of r mimic a SEQUENCE tag and length, so isASN1Sequence must not
        // accept raw input by its header alone.
        padded[0] = 0x30;
        padded[1] = 0x10;
        padded[63] = 1;
        assertFalse(AlgorithmUtils.isASN1Sequence(padded));
        byte[] paddedDer = AlgorithmUtils.ecdsaSignatureValueRawToDer(order, padded);
        // minimal INTEGERs: SEQUENCE(2) + r(2 + 32) + s(2 + 1)
        assertEquals(39, paddedDer.length);
        // Decoding restores the 31 zero bytes in front of s = 1, because each half is padded back
        // to the order's width.
        assertArrayEquals(padded, AlgorithmUtils.ecdsaSignatureValueDerToRaw(order, paddedDer));
        // 63 bytes cannot be split into two 32-byte halves, so the value is rejected with
        // IOException rather than padded.
        assertThrows(IOException.class, () -> AlgorithmUtils.ecdsaSignatureValueRawToDer(order, new byte[63]));
    }

    @Test
    void uriEncoderEncodesOutsideUnreservedAndKeepsSlash() throws Exception {
        // Ā is UTF-8 C4 80 and becomes %C4%80, space becomes %20 and plus becomes %2B, while slash
        // and the unreserved ~ _ - . stay as they are.
        assertEquals("dir/%C4%80%20b%2Bc~_-.txt", UriEncoder.encodeRfc3986("dir/Ā b+c~_-.txt").toString());
        // The percent sign itself is escaped to %25, so the input is never treated as already
        // encoded.
        assertEquals("a%3Ab%23c%25", UriEncoder.encodeRfc3986("a:b#c%").toString());
    }
}
