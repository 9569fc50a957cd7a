/*
 * Wraps another XMLStreamWriter so that subclasses can override only the calls they change, while
 * the rest pass straight through to the writer held in parent. setParent must be called before any
 * write, because every method dereferences parent. When the debug flag is on, each call is logged
 * with its arguments before it is forwarded, so a log line still appears if the wrapped writer
 * then throws. The flag is static, so one setDebug call switches logging for all instances and
 * subclasses at once.
 */
package lv.pasts.eme.util;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract implementation of XMLStreamWriter that delegates all method calls to the parent XMLStreamWriter instance.
 */
public abstract class XMLStreamWriterDelegate implements XMLStreamWriter
{
	private static final Logger logger = LogManager.getLogger(XMLStreamWriterDelegate.class);  // Logger instance for this class

	/**
	 * Shared by every instance. It is checked before each log message is built, so the string
	 * concatenation is skipped when debugging is off.
	 */
	private static boolean debugEnabled = false;

	/**
	 * Protected so that subclasses can write to the wrapped writer directly, bypassing the logging
	 * in these methods.
	 */
	protected XMLStreamWriter parent;

	/**
	 * Synchronized on the class object, and the new value applies to every delegate at once.
	 */
	protected static synchronized void setDebug(boolean debug)
	{
		debugEnabled = debug;
	}
	
	public XMLStreamWriter getParent()
	{
		return parent;
	}

	/**
	 * Can be replaced at any point, and later calls then go to the new writer.
	 */
	protected void setParent(XMLStreamWriter parent)
	{
		this.parent = parent;
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeStartElement(" + localName + ")");
		parent.writeStartElement(localName);
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeStartElement(" + namespaceURI + ", " + localName + ")");
		parent.writeStartElement(namespaceURI, localName);
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeStartElement(" + prefix + ", " + localName + ", " + namespaceURI + ")");
		parent.writeStartElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeEmptyElement(" + localName + ")");
		parent.writeEmptyElement(localName);
	}

	@Override
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeEmptyElement(" + namespaceURI + ", " + localName + ")");
		parent.writeEmptyElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeEmptyElement(" + prefix + ", " + localName + ", " + namespaceURI + ")");
		parent.writeEmptyElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEndElement() throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeEndElement()");
		// Element nesting is tracked only by the wrapped writer, since this class keeps no state
		// of its own.
		parent.writeEndElement();
	}

	@Override
	public void writeEndDocument() throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeEndDocument()");
		parent.writeEndDocument();
	}

	/**
	 * Closes only the wrapped writer, which under the XMLStreamWriter contract does not close the
	 * underlying output stream.
	 */
	@Override
	public void close() throws XMLStreamException
	{
		if(debugEnabled) logger.debug("close()");
		parent.close();
	}

	@Override
	public void flush() throws XMLStreamException
	{
		if(debugEnabled) logger.debug("flush()");
		parent.flush();
	}

	@Override
	public void writeAttribute(String localName, String value) throws XMLStreamException
	{
		// Attribute values appear verbatim in the debug log, as do text, comments and CDATA in the
		// methods below.
		if(debugEnabled) logger.debug("writeAttribute(" + localName + ", " + value + ")");
		parent.writeAttribute(localName, value);
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeAttribute(" + namespaceURI + ", " + localName + ", " + value + ")");
		parent.writeAttribute(namespaceURI, localName, value);
	}

	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeAttribute(" + prefix + ", " + namespaceURI + ", " + localName + ", " + value + ")");
		parent.writeAttribute(prefix, namespaceURI, localName, value);
	}

	@Override
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeNamespace(" + prefix + ", " + namespaceURI + ")");
		parent.writeNamespace(prefix, namespaceURI);
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeDefaultNamespace(" + namespaceURI + ")");
		parent.writeDefaultNamespace(namespaceURI);
	}

	@Override
	public void writeComment(String data) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeComment(" + data + ")");
		parent.writeComment(data);
	}

	@Override
	public void writeProcessingInstruction(String target) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeProcessingInstruction(" + target + ")");
		parent.writeProcessingInstruction(target);
	}

	@Override
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeProcessingInstruction(" + target + ", " + data + ")");
		parent.writeProcessingInstruction(target, data);
	}

	@Override
	public void writeCData(String data) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeCData(" + data + ")");
		parent.writeCData(data);
	}

	@Override
	public void writeDTD(String dtd) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeDTD(" + dtd + ")");
		parent.writeDTD(dtd);
	}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeEntityRef(" + name + ")");
		parent.writeEntityRef(name);
	}

	@Override
	public void writeStartDocument() throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeStartDocument()");
		parent.writeStartDocument();
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeStartDocument(" + version + ")");
		parent.writeStartDocument(version);
	}

	@Override
	public void writeStartDocument(String encoding, String version) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeStartDocument(" + encoding + ", " + version + ")");
		parent.writeStartDocument(encoding, version);
	}

	@Override
	public void writeCharacters(String text) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("writeCharacters(" + text + ")");
		parent.writeCharacters(text);
	}

	@Override
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
	{
		// Only the offset and length are logged here, not the characters.
		if(debugEnabled) logger.debug("writeCharacters(text, " + start + ", " + len + ")");
		parent.writeCharacters(text, start, len);
	}

	/**
	 * Returns whatever the wrapped writer reports, including null for a URI with no bound prefix.
	 */
	@Override
	public String getPrefix(String uri) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("getPrefix(" + uri + ")");
		return parent.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("setPrefix(" + prefix + ", " + uri + ")");
		parent.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException
	{
		if(debugEnabled) logger.debug("setDefaultNamespace(" + uri + ")");
		parent.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
	{
		// The context object itself is not logged.
		if(debugEnabled) logger.debug("setNamespaceContext()");
		parent.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext()
	{
		if(debugEnabled) logger.debug("getNamespaceContext()");
		return parent.getNamespaceContext();
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException
	{
		if(debugEnabled) logger.debug("getProperty(" + name + ")");
		return parent.getProperty(name);
	}
}
