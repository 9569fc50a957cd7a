package lv.galrolia.edoc;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.validation.ValidationPolicy;
import lv.galrolia.validation.ValidationResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Standalone builder/parser for one detached signature over caller-supplied
 * file digests.
 */
public final class EDoc2DetachedSignature implements AutoCloseable {

    private final EDocContainer context;
    private final EDocSignatureImpl signature;
    private final XadesFileResolver resolver;
    private boolean closed;

    private EDoc2DetachedSignature(EDocContainer context, EDocSignatureImpl signature,
            XadesFileResolver resolver) {
        this.context = context;
        this.signature = signature;
        this.resolver = resolver;
    }

    /**
     * Creates a detached signature builder.
     *
     * @param files canonical file entries and digests obtained by the caller
     * @param certificate signer certificate
     * @param signatureId signature identifier
     * @param properties optional properties copied from caller-owned structure
     * @return created signature builder
     * @throws EDoc2Exception if the signature cannot be created
     */
    public static EDoc2DetachedSignature create(List<EDoc2FileDigest> files, X509Certificate certificate,
            String signatureId, Map<String, String> properties) throws EDoc2Exception {
        EDocContainer context = null;
        Map<String, String> copiedProperties;
        EDocSignatureImpl created = null;
        XadesFileResolver resolver = null;
        try {
            checkSignatureId(signatureId);
            resolver = new XadesFileResolver(files);
            context = createContext(resolver);
            // A null map becomes an empty map. A non-null map is copied, so later changes by the
            // caller do not reach the signature.
            copiedProperties = properties == null ? Collections.<String, String>emptyMap() :
                    new HashMap<String, String>(properties);
            created = new EDocSignatureImpl(copiedProperties, context, signatureId, resolver);
            created.setSigningCertificate(certificate);
            // The newly built document is checked against the caller's digest list before the
            // builder is handed out.
            resolver.validateSignature(created.document, signatureId, false);
            return new EDoc2DetachedSignature(context, created, resolver);
        } catch (Exception e) {
            // Removes the temporary directory on any failure. A failure while closing is attached
            // as suppressed, so the original cause is still the one reported.
            closeContext(context, e);
            throw EDoc2Exception.wrap(e, -1);
        }
    }

    /**
     * Reconstructs a detached signature from XML.
     *
     * @param xades signature XML stream
     * @param files canonical file entries and digests obtained by the caller
     * @param expectedSignatureId caller-owned expected signature identifier
     * @return reconstructed signature builder
     * @throws EDoc2Exception if parsing or validation fails
     */
    public static EDoc2DetachedSignature reopen(InputStream xades, List<EDoc2FileDigest> files,
            String expectedSignatureId) throws EDoc2Exception {
        EDocContainer context = null;
        EDocSignatureImpl loaded;
        Element signatureElement;
        XadesFileResolver resolver = null;
        try {
            checkSignatureId(expectedSignatureId);
            resolver = new XadesFileResolver(files);
            Document document = parseDocument(xades);
            // Parsing and the ID and reference checks run before any temporary directory exists,
            // so rejected XML leaves nothing to clean up.
            signatureElement = resolver.validateSignature(document, expectedSignatureId, true);
            context = createContext(resolver);
            File signatureFile = new File(context.getWorkDir(), "signature.xml");
            loaded = new EDocSignatureImpl(signatureFile, signatureElement, context, resolver);
            return new EDoc2DetachedSignature(context, loaded, resolver);
        } catch (Exception e) {
            closeContext(context, e);
            throw EDoc2Exception.wrap(e, 22);
        }
    }

    /**
     * @return the signature
     */
    public EDoc2BasicSignature getSignature() {
        checkNotClosed();
        return signature;
    }

    /**
     * Checks the references and writes the signature XML.
     *
     * @param output destination stream
     * @throws EDoc2Exception if validation or I/O fails
     */
    public void writeTo(OutputStream output) throws EDoc2Exception {
        checkNotClosed();
        // References are rechecked on every write, not only at creation. Only
        // IllegalArgumentException from the check is turned into code 22.
        verifyReferences();
        signature.writeTo(output);
    }

    /**
     * Checks the references and validates the signature.
     *
     * @param policy validation policy
     * @return validation result
     * @throws EDoc2Exception if validation fails
     */
    public ValidationResult validate(ValidationPolicy policy) throws EDoc2Exception {
        checkNotClosed();
        verifyReferences();
        return signature.validate(policy);
    }

    private void verifyReferences() throws EDoc2Exception {
        try {
            resolver.validateSignature(signature.document, signature.getId(), true);
        } catch (IllegalArgumentException e) {
            throw new EDoc2Exception(e.getMessage(), e, 22);
        }
    }

    private static EDocContainer createContext(XadesFileResolver resolver) throws IOException {
        // Each instance owns its own fresh directory under the configured temp dir. close()
        // releases it.
        EDocContainer ctx = new EDocContainer(Files.createTempDirectory(
                ConfigManager.getTempDir().toPath(), "edoc-detached-").toFile());
        for (EDoc2FileDigest file : resolver.getFileDigests()) {
            // One data object is added per caller digest, addressed by its encoded reference URI.
            ctx.getDataObjects().add(new DataObject(URI.create(file.getReferenceUri()),
                    file.getMimeType(), null));
        }
        return ctx;
    }

    private static Document parseDocument(InputStream xades) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // XML signature elements are namespace-qualified, so the parser must be namespace-aware.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any DOCTYPE is rejected outright. Together with the disabled external entities, DTD and
        // schema access and XInclude, parsing cannot fetch external resources or expand entities.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        // the caller's stream is left open
        return factory.newDocumentBuilder().parse(new FilterInputStream(xades) {
            // The no-op close keeps the parser from closing the wrapped stream once it finishes
            // reading.
            @Override public void close() {
            }
        });
    }

    private static void checkSignatureId(String id) {
        // Accepts only an ASCII subset of NCName: a letter or underscore, then letters, digits,
        // '.', '_' or '-'. For example "S0" passes, while "0S", "a:b" and "" fail.
        if (id == null || !id.matches("[A-Za-z_][A-Za-z0-9._-]*")) {
            throw new IllegalArgumentException("Signature ID must be an ASCII XML NCName");
        }
    }

    private static void closeContext(EDocContainer context, Exception original) {
        if (context != null) {
            try {
                context.close();
            } catch (Exception closeFailure) {
                original.addSuppressed(closeFailure);
            }
        }
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("Detached signature is closed");
        }
    }

    @Override
    public void close() throws EDoc2Exception {
        // Repeated calls do nothing. closed is set even if releasing the directory throws, so the
        // release is never retried and later calls get IllegalStateException.
        if (!closed) {
            try {
                context.close();
            } finally {
                closed = true;
            }
        }
    }
}
