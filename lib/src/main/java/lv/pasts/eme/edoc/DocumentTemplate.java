package lv.pasts.eme.edoc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The template of an eDoc 1.x document: the signature types its signatures part declares, and
 * its schema, which the metadata must conform to. A signatures part that declares no type leaves
 * the template missing; the document then takes the simple type at all levels.
 */
final class DocumentTemplate implements EDOCTemplate {

    private static final Logger LOG = LogManager.getLogger(DocumentTemplate.class);

    private final File metadata;

    private final File schema;

    private final SignatureTypeList signatureTypes;

    private final boolean missing;

    /**
     * @param signaturesPart the signatures part: &lt;signatures&gt; with &lt;signature_type name
     *            basic timestamped verified&gt; elements (levels allowed unless "false"), each with
     *            &lt;property name value&gt; elements
     * @throws EDOCException reason 10 if a part cannot be read
     */
    DocumentTemplate(File signaturesPart, File metadata, File schema) throws EDOCException {
        this.metadata = metadata;
        this.schema = schema;
        List<SignatureType> types = new ArrayList<SignatureType>();
        try {
            Element root = new EdocXmlReader(false).read(signaturesPart).getDocumentElement();
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && "signature_type".equals(node.getLocalName())) {
                    types.add(readType((Element) node));
                }
            }
        } catch (Exception exc) {
            throw new EDOCException("Could not read the signatures part: " + exc.getMessage(), exc, 10);
        }
        missing = types.isEmpty();
        if (missing) {
            SignatureType simple = new SignatureType("");
            simple.setTemplate(this);
            types.add(simple);
        }
        signatureTypes = new SignatureTypeList(types);
    }

    private SignatureType readType(Element element) {
        SignatureType type = new SignatureType(element.getAttribute("name"));
        type.setBasicSigAllowed(!"false".equals(element.getAttribute("basic")));
        type.setTimestampedSigAllowed(!"false".equals(element.getAttribute("timestamped")));
        type.setVerifiedSigAllowed(!"false".equals(element.getAttribute("verified")));
        type.setTemplate(this);
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "property".equals(node.getLocalName())) {
                type.properties.put(((Element) node).getAttribute("name"), ((Element) node).getAttribute("value"));
            }
        }
        return type;
    }

    /**
     * @return true when the signatures part declares no signature type
     */
    boolean isMissing() {
        return missing;
    }

    @Override
    public SignatureTypeList getSignatureTypes() {
        return signatureTypes;
    }

    /**
     * Checks the metadata against the schema.
     */
    @Override
    public EDOCValidatorResult validate(EDOCValidatorListener listener) {
        EDOCValidatorResult result = EDOCValidatorResult.create(22, listener);
        result.description = metadata.getName();
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            Schema documentSchema = factory.newSchema(schema);
            Validator validator = documentSchema.newValidator();
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            validator.validate(new StreamSource(metadata));
        } catch (Exception exc) {
            LOG.warn(exc.getMessage(), exc);
            result.addError("Metadata does not conform to the document schema: " + exc.getMessage());
        }
        return result;
    }
}
