package lv.pasts.eme.edoc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stax.StAXResult;

import lv.eme.lib.util.encoding.base64.io.Base64EncoderStream;
import lv.galrolia.util.Stream;
import lv.galrolia.util.XmlDocument;
import lv.pasts.eme.cert.CRLData;
import lv.pasts.eme.util.XMLStreamWriterDelegate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * XML stream writer delegate that ensures CRLValues for a signature.
 * 
 */
final class CrlValuesXmlWriter extends XMLStreamWriterDelegate {
	
	private static final Logger logger = LogManager.getLogger(CrlValuesXmlWriter.class);
	
	private static final String CRL_VALUES_TAG = "CRLValues";
	private static final String CRL_VALUE_TAG = "EncapsulatedCRLValue";

	private static XMLOutputFactory xmlOutputFactory;

	/**
	 * May be null, in which case no CRL values are written.
	 */
	private List<CRLData> crlList;

	public CrlValuesXmlWriter(List<CRLData> crlList) {
		this.crlList = crlList;
	}

	/**
	 * Write DOM document to the specified file.
	 * 
	 * @param doc
	 *            Document.
	 * @param file
	 *            File to write to.
	 * @throws IOException
	 *             If I/O error occurs.
	 */
	public void writeToFile(Document doc, File file) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			writeDocument(doc, out);
		} finally {
			Stream.closeCloseable(out);
		}
	}

	/**
	 * Write DOM document to the specified output stream.
	 * 
	 * @param doc
	 *            Document.
	 * @param out
	 *            Output stream to write to.
	 * @throws IOException
	 *             If I/O error occurs.
	 */
	public void writeDocument(Document doc, OutputStream out) throws IOException {
		// The transformer replays the DOM as StAX events through this delegate, so each start
		// element passes through writeCrlValues. setParent must run before transform. Because it
		// replaces parent, one instance must not write two documents at once.
		try {
			doc.normalizeDocument();
			Transformer transformer = XmlDocument.getTransformerFactory().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			Source xmlSource = new DOMSource(doc);
			// This writer's UTF-8 matches the encoding declared in writeStartDocument.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out, "UTF-8");
			BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter, 8 * 1024);
			XMLStreamWriter staxWriter = getOutputFactory().createXMLStreamWriter(bufferedWriter);
			setParent(staxWriter);
			StAXResult xmlResult = new StAXResult(this);
			transformer.transform(xmlSource, xmlResult);
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw new IOException(exc.getMessage(), exc);
		}
	}

	/**
	 * Creates the factory once, under the class lock. If the named writer factory cannot be loaded
	 * or created, any Throwable, including linkage errors, falls back to the JDK's StAX factory.
	 */
	private static XMLOutputFactory getOutputFactory() {
		synchronized (CrlValuesXmlWriter.class) {
			if (xmlOutputFactory == null) {
				try {
					// This should be done only once.
					Class zephyrImpl = Class.forName("com.sun.xml.stream.ZephyrWriterFactory");
					xmlOutputFactory = (XMLOutputFactory) zephyrImpl.newInstance();
				} catch (Throwable exc) {
					// the JDK's own writer (SJSXP, as Zephyr): a StAX writer found on the class
					// path (e.g. Woodstox) refuses the xmlns attributes the transformer passes on
					xmlOutputFactory = XMLOutputFactory.newDefaultFactory();
				}

				logger.info("XMLOutputFactory: " + xmlOutputFactory.getClass().getName());
				// With namespace repairing off, prefixes and namespace declarations are written as
				// the events give them.
				xmlOutputFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.FALSE);
			}
			return xmlOutputFactory;
		}
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		// Encoding is always declared as UTF-8.
		parent.writeStartDocument("UTF-8", "1.0");
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		// Encoding is always declared as UTF-8.
		parent.writeStartDocument("UTF-8", version);
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		parent.writeStartElement(localName);
		writeCrlValues(localName);
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		parent.writeStartElement(namespaceURI, localName);
		writeCrlValues(localName);
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		parent.writeStartElement(prefix, localName, namespaceURI);
		writeCrlValues(localName);
	}

	/**
	 * Matches the local name in any namespace, ignoring case. The CRLs are written directly after
	 * the CRLValues start tag, ahead of any children the DOM already has. Each CRL becomes one
	 * EncapsulatedCRLValue element with no namespace, holding base64 text. A null or empty list
	 * adds nothing.
	 */
	private void writeCrlValues(String localName) throws XMLStreamException {
		if (localName.equalsIgnoreCase(CRL_VALUES_TAG)) {
			// Start of CRLValues.
			if (crlList != null) {
				for (CRLData crlData : crlList) {

					// Write <EncapsulatedCRLValue> element.
					parent.writeStartElement(CRL_VALUE_TAG);
					try {
						CharacterOutputStream charactersOut = new CharacterOutputStream();
						Base64EncoderStream base64Out = Base64EncoderStream.wrap(charactersOut);
						crlData.writeCRL(base64Out);
						// Closed before writeEndElement so that all the encoded text lands inside
						// the element.
						base64Out.close();
					} catch (Exception exc) {
						// Failures reading or encoding a CRL surface as XMLStreamException, which
						// writeDocument rethrows as IOException.
						throw new XMLStreamException(exc.getMessage(), exc);
					}
					parent.writeEndElement();
				}
			}
		}
	}

	/**
	 * Turns the encoder's bytes into character events on the parent writer. Base64 output is
	 * ASCII, so US-ASCII decoding keeps it exactly.
	 */
	private class CharacterOutputStream extends OutputStream {
		
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				parent.writeCharacters(new String(b, off, len, "US-ASCII"));
			} catch (XMLStreamException exc) {
				throw new IOException(exc.getMessage(), exc);
			}
		}
		
	}
	
}
