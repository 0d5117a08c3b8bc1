// Stand-in for the maker's library class nl.ixvodex.util.XmlUtils: StAX writing for the Castor marshaller, schema names and XSD validation.
package nl.ixvodex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamSource;

import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlUtils {

    private static final String XSI = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;

    private XmlUtils() {
    }

    /**
     * A UTF-8 StAX writer on the given writer; name only describes the document. close() ends the document and flushes.
     */
    public static AutoCloseableXMLStreamWriter createStreamWriter(Writer writer, String name) throws XMLStreamException {
        XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        InvocationHandler handler = (proxy, method, args) -> {
            try {
                if (method.getName().equals("close") && method.getParameterCount() == 0) {
                    streamWriter.writeEndDocument();
                    streamWriter.flush();
                    return null;
                }
                if (method.getName().equals("toString") && method.getParameterCount() == 0) return "XMLStreamWriter " + name;
                return method.invoke(streamWriter, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return (AutoCloseableXMLStreamWriter) Proxy.newProxyInstance(XmlUtils.class.getClassLoader(), new Class<?>[]{AutoCloseableXMLStreamWriter.class}, handler);
    }

    /**
     * A SAX content handler that writes what it receives to the StAX writer, with each namespace declared once per element.
     */
    public static ContentHandler asContentHandler(XMLStreamWriter writer) {
        return new DefaultHandler() {
            private final Map<String, String> pending = new LinkedHashMap<>();

            @Override
            public void startDocument() throws SAXException {
                try {
                    writer.writeStartDocument("UTF-8", "1.0");
                } catch (XMLStreamException e) {
                    throw new SAXException(e);
                }
            }

            @Override
            public void startPrefixMapping(String prefix, String uri) {
                pending.put(prefix == null ? "" : prefix, uri);
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                try {
                    String prefix = qName.indexOf(':') > 0 ? qName.substring(0, qName.indexOf(':')) : "";
                    String local = localName == null || localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName;
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String name = attributes.getQName(i);
                        if (name.equals("xmlns")) pending.putIfAbsent("", attributes.getValue(i));
                        else if (name.startsWith("xmlns:")) pending.putIfAbsent(name.substring(6), attributes.getValue(i));
                    }
                    String elementUri = uri != null && !uri.isEmpty() ? uri : pending.getOrDefault(prefix, writer.getNamespaceContext().getNamespaceURI(prefix));
                    if (elementUri == null) elementUri = "";
                    writer.writeStartElement(prefix, local, elementUri);
                    for (Map.Entry<String, String> entry : pending.entrySet()) {
                        if (entry.getKey().isEmpty()) writer.writeDefaultNamespace(entry.getValue());
                        else writer.writeNamespace(entry.getKey(), entry.getValue());
                        writer.setPrefix(entry.getKey(), entry.getValue());
                    }
                    pending.clear();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String name = attributes.getQName(i);
                        if (name.equals("xmlns") || name.startsWith("xmlns:")) continue;
                        int colon = name.indexOf(':');
                        if (colon > 0) {
                            String attributePrefix = name.substring(0, colon);
                            String attributeUri = attributes.getURI(i);
                            if (attributeUri == null || attributeUri.isEmpty()) attributeUri = attributePrefix.equals("xsi") ? XSI : writer.getNamespaceContext().getNamespaceURI(attributePrefix);
                            writer.writeAttribute(attributePrefix, attributeUri, name.substring(colon + 1), attributes.getValue(i));
                        } else {
                            writer.writeAttribute(name, attributes.getValue(i));
                        }
                    }
                } catch (XMLStreamException e) {
                    throw new SAXException(e);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                try {
                    writer.writeEndElement();
                } catch (XMLStreamException e) {
                    throw new SAXException(e);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                try {
                    writer.writeCharacters(ch, start, length);
                } catch (XMLStreamException e) {
                    throw new SAXException(e);
                }
            }

            @Override
            public void endDocument() throws SAXException {
                try {
                    writer.writeEndDocument();
                    writer.flush();
                } catch (XMLStreamException e) {
                    throw new SAXException(e);
                }
            }
        };
    }

    /**
     * The file name of the last location in the root element's xsi:schemaLocation, or null when it has none.
     */
    public static String getSchemaName(InputStream inputStream) throws IOException {
        try {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(inputStream);
            try {
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                        String location = reader.getAttributeValue(XSI, "schemaLocation");
                        if (location == null) return null;
                        String[] tokens = location.trim().split("\\s+");
                        String last = tokens[tokens.length - 1];
                        return last.substring(last.lastIndexOf('/') + 1);
                    }
                }
                return null;
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Validates the xml text against the schema it names, loaded through the factory. The message of the exception names the path, line and column.
     */
    public static void validate(String path, String xmlText, ClasspathSchemaFactory schemaFactory) throws Exception {
        String schemaName = getSchemaName(new ByteArrayInputStream(xmlText.getBytes(StandardCharsets.UTF_8)));
        if (schemaName == null) throw new Exception("No schema location found in " + path);
        try {
            schemaFactory.getSchema(schemaName).newValidator().validate(new StreamSource(new StringReader(xmlText)));
        } catch (SAXParseException e) {
            throw new Exception(path + " line " + e.getLineNumber() + " column " + e.getColumnNumber() + ": " + e.getMessage(), e);
        }
    }
}
