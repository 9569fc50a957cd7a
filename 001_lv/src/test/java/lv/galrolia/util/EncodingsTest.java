package lv.galrolia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class EncodingsTest {

    @TempDir
    File dir;

    @Test
    void xmlRoundTripIsNamespaceAwareAndRefusesDtd() throws Exception {
        String ds = "http://www.w3.org/2000/09/xmldsig#";
        Document doc = XmlDocument.newDocument();
        Element root = doc.createElementNS("urn:test", "t:root");
        doc.appendChild(root);
        Element signedInfo = doc.createElementNS(ds, "ds:SignedInfo");
        root.appendChild(doc.createElementNS("urn:test", "t:wrap")).appendChild(signedInfo);
        signedInfo.appendChild(doc.createElementNS(ds, "ds:SignatureValue")).setTextContent("AQID");

        File file = new File(dir, "s.xml");
        XmlDocument.getTransformerFactory().newTransformer()
                .transform(new DOMSource(doc), new StreamResult(file));

        Document parsed = XmlDocument.parseDocument(file);
        Element value = XmlDocument.getFirstElementNS(parsed.getDocumentElement(), "SignatureValue", ds);
        assertEquals("AQID", value.getTextContent());
        assertEquals(ds, value.getNamespaceURI());
        assertEquals("SignedInfo", XmlDocument.getFirstElement(parsed.getDocumentElement(), "SignedInfo").getLocalName());
        assertNull(XmlDocument.getFirstElementNS(parsed.getDocumentElement(), "SignatureValue", "urn:other"));

        File dtd = new File(dir, "dtd.xml");
        Files.write(dtd.toPath(), "<!DOCTYPE r [<!ENTITY e \"x\">]><r>&e;</r>".getBytes(StandardCharsets.UTF_8));
        assertThrows(SAXException.class, () -> XmlDocument.parseDocument(dtd));
    }

    @Test
    void ecdsaSignatureValueConvertsBetweenDerAndRaw() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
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
        assertArrayEquals(der, back);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(back));

        // r = 0x30 0x10 00..00 (looks like a SEQUENCE header), s = 1: both padded to 32 bytes
        byte[] padded = new byte[64];
        padded[0] = 0x30;
        padded[1] = 0x10;
        padded[63] = 1;
        assertFalse(AlgorithmUtils.isASN1Sequence(padded));
        byte[] paddedDer = AlgorithmUtils.ecdsaSignatureValueRawToDer(order, padded);
        // minimal INTEGERs: SEQUENCE(2) + r(2 + 32) + s(2 + 1)
        assertEquals(39, paddedDer.length);
        assertArrayEquals(padded, AlgorithmUtils.ecdsaSignatureValueDerToRaw(order, paddedDer));
        assertThrows(IOException.class, () -> AlgorithmUtils.ecdsaSignatureValueRawToDer(order, new byte[63]));
    }

    @Test
    void digestAlgorithmNamesOidsAndUris() {
        String name = AlgorithmUtils.getMessageDigestAlgNameByOid("2.16.840.1.101.3.4.2.1");
        assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", AlgorithmUtils.getMessageDigestAlgInfo(name).uri);
        assertEquals("1.3.14.3.2.26", AlgorithmUtils.getMessageDigestAlgInfo("SHA1").oid);
        assertNull(AlgorithmUtils.getMessageDigestAlgNameByOid("1.2.3"));
        assertNull(AlgorithmUtils.getMessageDigestAlgInfo(null));
        assertNull(AlgorithmUtils.getMessageDigestAlgInfo("MD5"));
    }

    @Test
    void uriEncoderEncodesOutsideUnreservedAndKeepsSlash() throws Exception {
        assertEquals("dir/%C4%80%20b%2Bc~_-.txt", UriEncoder.encodeRfc3986("dir/Ā b+c~_-.txt").toString());
        assertEquals("a%3Ab%23c%25", UriEncoder.encodeRfc3986("a:b#c%").toString());
    }

    @Test
    void sha1dcDigestsWithoutCollision() throws Exception {
        byte[] data = new byte[100_000];
        SHA1DC sha1dc = new SHA1DC();
        sha1dc.engineUpdate(new ByteArrayInputStream(data));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), sha1dc.engineDigest());
        assertFalse(sha1dc.isCollision());
    }
}
