/*
 * Checks a detached XAdES signature document against a fixed list of trusted file digests, and
 * supplies those digests to the XML signature engine in place of file contents. The constructor
 * indexes the digests by reference URI and rejects empty, null, duplicate or case-colliding
 * entries. validateSignature walks the DOM and insists on one exact layout: one Signature holding
 * SignedInfo, SignatureValue, a KeyInfo with one certificate, and one Object whose
 * SignedProperties carry one DataObjectFormat per file. It throws IllegalArgumentException at the
 * first mismatch. engineResolveURI answers each listed external reference with its trusted digest
 * after re-checking the reference's form. The helpers all fail on duplicates as well as on
 * absences.
 */
package lv.galrolia.edoc;

import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Resolves external file references to their trusted digests and validates the XAdES signature structure. */
final class XadesFileResolver extends ResourceResolverSpi {

    private static final String XMLDSIG_NS = Constants.SignatureSpecNS;
    private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";

    /**
     * Keyed by reference URI in insertion order, so getFileDigests returns the digests in the
     * order the constructor received them.
     */
    private final Map<String, EDoc2FileDigest> fileDigests = new LinkedHashMap<>();

    XadesFileResolver(List<EDoc2FileDigest> fileDigests) {
        require(fileDigests != null && !fileDigests.isEmpty(), "At least one file digest is required");
        // Staged names are compared lower-cased with Locale.ROOT, so archive names differing only
        // in case, e.g. "A.txt" and "a.txt", are rejected together.
        Set<String> stagingNames = new HashSet<>();
        for (EDoc2FileDigest fileDigest : fileDigests) {
            require(fileDigest != null, "Null file digest");
            // Map.put returns the previous value, so a non-null result means the same reference
            // URI was listed twice.
            require(this.fileDigests.put(fileDigest.getReferenceUri(), fileDigest) == null, "Duplicate file URI");
            try {
                String staged = DataObjectResolver.encodeTempFileName(fileDigest.getArchiveName(), null);
                require(stagingNames.add(staged.toLowerCase(Locale.ROOT)),
                        "File names cannot be staged together on a case-insensitive filesystem");
            } catch (URISyntaxException exc) {
                throw new IllegalArgumentException("Invalid file staging name", exc);
            }
        }
    }

    Collection<EDoc2FileDigest> getFileDigests() {
        return fileDigests.values();
    }

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {
        // A null URI is accepted; only same-document "#" references are left to other resolvers.
        return context.uriToResolve == null || !context.uriToResolve.startsWith("#");
    }

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        try {
            // Only URIs given to the constructor resolve; any other URI fails here.
            EDoc2FileDigest fileDigest = fileDigests.get(context.uriToResolve);
            require(fileDigest != null, "Unknown external file reference");
            require(context.attr != null, "Missing reference URI attribute");
            Element reference = context.attr.getOwnerElement();
            checkReference(reference);
            // File references must carry no Type or an empty one, which separates them from the
            // SignedProperties reference.
            require(!reference.hasAttribute("Type") || reference.getAttribute("Type").isEmpty(),
                    "Unexpected file reference type");

            // The input is the Base64 text of the trusted digest rather than file bytes, so no
            // referenced file is opened here.
            XMLSignatureInput result = new XMLSignatureInput(
                    Base64.getEncoder().encodeToString(fileDigest.getDigest()));
            result.setSecureValidation(context.secureValidation);
            result.setSourceURI(context.uriToResolve);
            return result;
        } catch (Exception exc) {
            throw new ResourceResolverException(exc, context.uriToResolve, context.baseUri,
                    "generic.EmptyMessage");
        }
    }

    /**
     * signatureId must equal the Signature element's Id and is also the required
     * QualifyingProperties Target. signatureCheck turns on the DigestValue comparisons, while
     * every structural check runs either way. Returns the single Signature element.
     */
    Element validateSignature(Document document, String signatureId, boolean signatureCheck) {
        require(document.getDoctype() == null, "DOCTYPE is not supported");
        Element root = document.getDocumentElement();
        require(matchesElement(root, "http://uri.etsi.org/02918/v1.2.1#", "XAdESSignatures"),
                "Expected XAdESSignatures root");
        // Only element children are counted, so text and comments are ignored, but any element
        // beside the Signature fails.
        require(getChildElements(root).size() == 1, "Exactly one signature is required");
        Element signature = findSingleChild(root, XMLDSIG_NS, "Signature");
        // findSingleChild sees direct children only, so document-wide counts are used to catch a
        // second Signature nested deeper.
        require(document.getElementsByTagNameNS(XMLDSIG_NS, "Signature").getLength() == 1,
                "Nested/duplicate signatures are not supported");
        require(signatureId.equals(signature.getAttribute("Id")), "Unexpected signature ID");
        // IDs are checked across the whole tree first, so each "#id" reference checked below can
        // name only one element.
        checkUniqueIds(root, new HashSet<>());

        // Exactly four element children, each of the four found once below, leave no room for any
        // other element inside Signature.
        require(getChildElements(signature).size() == 4, "Unexpected signature structure");
        Element signedInfo = findSingleChild(signature, XMLDSIG_NS, "SignedInfo");
        findSingleChild(signature, XMLDSIG_NS, "SignatureValue");
        Element keyInfo = findSingleChild(signature, XMLDSIG_NS, "KeyInfo");
        Element object = findSingleChild(signature, XMLDSIG_NS, "Object");
        require(document.getElementsByTagNameNS(XMLDSIG_NS, "SignedInfo").getLength() == 1
                && document.getElementsByTagNameNS(XMLDSIG_NS, "SignatureValue").getLength() == 1
                && document.getElementsByTagNameNS(XMLDSIG_NS, "KeyInfo").getLength() == 1,
                "Ambiguous signature structure");
        require(getChildElements(keyInfo).size() == 1, "Ambiguous KeyInfo");
        Element x509Data = findSingleChild(keyInfo, XMLDSIG_NS, "X509Data");
        require(getChildElements(x509Data).size() == 1, "Exactly one signing certificate is required");
        findSingleChild(x509Data, XMLDSIG_NS, "X509Certificate");

        require(getChildElements(object).size() == 1, "Unexpected signature Object");
        Element qualifyingProperties = findSingleChild(object, XADES_NS, "QualifyingProperties");
        require(document.getElementsByTagNameNS(XADES_NS, "QualifyingProperties").getLength() == 1,
                "Ambiguous QualifyingProperties");
        require(("#" + signatureId).equals(qualifyingProperties.getAttribute("Target")),
                "Unexpected QualifyingProperties target");
        Element signedProperties = findSingleChild(qualifyingProperties, XADES_NS, "SignedProperties");
        require(document.getElementsByTagNameNS(XADES_NS, "SignedProperties").getLength() == 1,
                "Ambiguous SignedProperties");
        String signedPropertiesId = signedProperties.getAttribute("Id");
        require(!signedPropertiesId.isEmpty(), "Missing SignedProperties ID");
        findSingleChild(signedProperties, XADES_NS, "SignedSignatureProperties");
        Element dataObjectProperties =
                findSingleChild(signedProperties, XADES_NS, "SignedDataObjectProperties");
        require(getChildElements(signedProperties).size() == 2
                && document.getElementsByTagNameNS(XADES_NS, "SignedSignatureProperties").getLength() == 1
                && document.getElementsByTagNameNS(XADES_NS, "SignedDataObjectProperties").getLength() == 1,
                "Ambiguous signed properties");

        Element canonicalization = findSingleChild(signedInfo, XMLDSIG_NS, "CanonicalizationMethod");
        // Only C14N 1.1 without comments is accepted for SignedInfo, and the next check forbids
        // child parameters.
        require(Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS.equals(canonicalization.getAttribute("Algorithm")),
                "Unsupported SignedInfo canonicalization");
        require(getChildElements(canonicalization).isEmpty(), "Canonicalization parameters are not supported");
        Element signatureMethod = findSingleChild(signedInfo, XMLDSIG_NS, "SignatureMethod");
        String signatureMethodUri = signatureMethod.getAttribute("Algorithm");
        // The algorithm must be a key of EDocSignatureImpl's JCE map and must not be in its
        // deprecated set.
        require(EDocSignatureImpl.signatureMethodJceMap.containsKey(signatureMethodUri)
                        && !EDocSignatureImpl.deprecatedSignatureMethods.contains(signatureMethodUri),
                "Unsupported signature algorithm");
        require(getChildElements(signatureMethod).isEmpty(), "Signature method parameters are not supported");

        List<Element> references = getChildElements(signedInfo);
        // SignedInfo holds CanonicalizationMethod, SignatureMethod, one reference per file and one
        // SignedProperties reference; e.g. two files give 2 + 3 = 5 children.
        require(references.size() == fileDigests.size() + 3, "Wrong number of signed references");
        Set<String> referenceUris = new HashSet<>();
        Map<String, EDoc2FileDigest> fileReferenceIds = new HashMap<>();
        int signedPropertiesReferences = 0;
        for (Element reference : references) {
            if (!matchesElement(reference, XMLDSIG_NS, "Reference")) {
                // The two method elements are skipped here; a stray element in place of a
                // Reference also passes this loop, but then a reference goes uncounted and the
                // coverage check below fails.
                continue;
            }
            checkReference(reference);
            String uri = reference.getAttribute("URI");
            // The raw URI attribute is compared, so the same URI string cannot be signed twice.
            require(referenceUris.add(uri), "Duplicate signed reference URI");
            Element digestValue = findSingleChild(reference, XMLDSIG_NS, "DigestValue");
            if (uri.startsWith("#")) {
                // The only same-document reference allowed is the one to the SignedProperties Id
                // with the XAdES SignedProperties type.
                require(uri.equals("#" + signedPropertiesId)
                                && SIGNED_PROPERTIES_TYPE.equals(reference.getAttribute("Type")),
                        "Unexpected same-document reference");
                signedPropertiesReferences++;
                if (signatureCheck) {
                    // 32 bytes is the SHA-256 digest length, matching the algorithm checkReference
                    // enforces.
                    require(decodeDigestValue(digestValue).length == 32, "Invalid SignedProperties digest");
                }
            } else {
                EDoc2FileDigest fileDigest = fileDigests.get(uri);
                require(fileDigest != null, "Unknown external file reference");
                require(reference.getAttribute("Type").isEmpty(), "Unexpected file reference type");
                String referenceId = reference.getAttribute("Id");
                require(!referenceId.isEmpty(), "Missing file reference ID");
                // Keyed as "#" plus the Id because DataObjectFormat's ObjectReference attribute
                // names file references in that form.
                require(fileReferenceIds.put("#" + referenceId, fileDigest) == null,
                        "Duplicate file reference ID");
                if (signatureCheck) {
                    // MessageDigest.isEqual compares the trusted digest with the decoded
                    // DigestValue bytes; any difference rejects the signature.
                    require(MessageDigest.isEqual(fileDigest.getDigest(), decodeDigestValue(digestValue)),
                            "File digest differs from trusted input");
                }
            }
        }
        // Together with the child count above, this proves exactly one SignedProperties reference
        // and one reference per trusted file were seen.
        require(signedPropertiesReferences == 1 && fileReferenceIds.size() == fileDigests.size(),
                "Incomplete file reference coverage");

        // Requires one DataObjectFormat per file; the set below stops two formats from describing
        // the same reference.
        require(getChildElements(dataObjectProperties).size() == fileDigests.size(),
                "Incomplete signed file metadata");
        Set<String> signedFileReferences = new HashSet<>();
        for (Element format : getChildElements(dataObjectProperties)) {
            require(matchesElement(format, XADES_NS, "DataObjectFormat"), "Unexpected signed file metadata");
            String objectReference = format.getAttribute("ObjectReference");
            EDoc2FileDigest fileDigest = fileReferenceIds.get(objectReference);
            require(fileDigest != null && signedFileReferences.add(objectReference),
                    "Ambiguous signed file metadata");
            require(getChildElements(format).size() == 1, "Unexpected DataObjectFormat content");
            // String.equals is used, so the MimeType text must match exactly, including case and
            // surrounding whitespace.
            require(fileDigest.getMimeType()
                            .equals(findSingleChild(format, XADES_NS, "MimeType").getTextContent()),
                    "Signed MIME type differs from trusted input");
        }
        return signature;
    }

    /**
     * Each Reference may contain only DigestMethod and DigestValue, so transforms are rejected and
     * the digest applies to the resolved input as is. The method must be SHA-256 with no
     * parameters. It is called from both validateSignature and engineResolveURI.
     */
    private static void checkReference(Element reference) {
        require(matchesElement(reference, XMLDSIG_NS, "Reference"), "Expected XML Signature Reference");
        require(getChildElements(reference).size() == 2,
                "Reference transforms or extensions are not supported");
        Element digestMethod = findSingleChild(reference, XMLDSIG_NS, "DigestMethod");
        findSingleChild(reference, XMLDSIG_NS, "DigestValue");
        require(EDoc2FileDigest.SHA256.equals(digestMethod.getAttribute("Algorithm")),
                "Only SHA-256 file references are supported");
        require(getChildElements(digestMethod).isEmpty(), "Digest parameters are not supported");
    }

    private static byte[] decodeDigestValue(Element digestValue) {
        require(getChildElements(digestValue).isEmpty(), "Invalid DigestValue structure");
        // The Base64 decoder rejects whitespace, so tab, newline, carriage return and space from
        // pretty-printed XML are stripped first; other invalid characters still throw
        // IllegalArgumentException.
        return Base64.getDecoder().decode(digestValue.getTextContent().replaceAll("[\\t\\n\\r ]", ""));
    }

    private static void checkUniqueIds(Element element, Set<String> ids) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            // An attribute counts as an ID if the DOM marks it as one, or if its local name (its
            // plain name when it has no namespace) is "id" in any case, e.g. Id, ID or xml:id.
            if (attribute.isId()
                    || "id".equalsIgnoreCase(attribute.getLocalName() == null ? attribute.getName()
                    : attribute.getLocalName())) {
                // The same set is passed through the whole recursion, so duplicates in different
                // branches are caught too.
                require(!attribute.getValue().isEmpty() && ids.add(attribute.getValue()),
                        "Duplicate or empty XML ID");
            }
        }
        for (Element child : getChildElements(element)) {
            checkUniqueIds(child, ids);
        }
    }

    /**
     * Scans direct children only and throws on zero or on more than one match, so callers always
     * get a unique element.
     */
    private static Element findSingleChild(Element parent, String namespace, String localName) {
        Element result = null;
        for (Element child : getChildElements(parent)) {
            if (matchesElement(child, namespace, localName)) {
                require(result == null, "Duplicate " + localName);
                result = child;
            }
        }
        require(result != null, "Missing " + localName);
        return result;
    }

    private static List<Element> getChildElements(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Each call rejects unexpanded entity references among the children it visits; text,
            // comment and processing-instruction nodes are skipped.
            require(child.getNodeType() != Node.ENTITY_REFERENCE_NODE,
                    "Entity references are not supported");
            if (child instanceof Element) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static boolean matchesElement(Element element, String namespace, String localName) {
        // Matches namespace URI and local name and ignores prefixes; a null element never matches.
        return element != null && namespace.equals(element.getNamespaceURI())
                && localName.equals(element.getLocalName());
    }

    /**
     * Every validation failure becomes an IllegalArgumentException, which engineResolveURI wraps
     * and validateSignature lets propagate to its caller.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
