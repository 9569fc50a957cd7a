package lv.pasts.eme.xades;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;

/**
 * Canonicalization and Id look-up in the XML signatures of eDoc 1.x documents.
 */
public final class XadesUtils {

    private XadesUtils() {
    }

    /**
     * @param signedInfo a ds:SignedInfo element
     * @return the element canonicalized with its own CanonicalizationMethod
     */
    public static byte[] canonicalize(Element signedInfo) throws Exception {
        return canonicalize(signedInfo, canonicalizationMethod(signedInfo));
    }

    static byte[] canonicalize(Element element, String algorithm) throws Exception {
        if (!Init.isInitialized()) {
            Init.init();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer.getInstance(algorithm).canonicalizeSubtree(element, out);
        return out.toByteArray();
    }

    /**
     * @return the Algorithm of the CanonicalizationMethod child of a ds:SignedInfo element
     */
    static String canonicalizationMethod(Element signedInfo) throws Exception {
        Element method = (Element) signedInfo.getElementsByTagNameNS(XmlHelper.DS_NAMESPACE, "CanonicalizationMethod").item(0);
        if (method == null) {
            throw new Exception("SignedInfo has no CanonicalizationMethod");
        }
        return method.getAttribute("Algorithm");
    }

    /**
     * @return the content element of the ds:Object with this Id (e.g. a section reference), or
     *         null when there is none
     */
    public static Element findElementById(XMLSignature signature, String id) {
        for (XMLObject xmlObject : signature.getObjects()) {
            if (id.equals(xmlObject.getId())) {
                List<Element> content = XmlHelper.objectContent(xmlObject);
                return content.isEmpty() ? null : content.get(0);
            }
        }
        return null;
    }
}
