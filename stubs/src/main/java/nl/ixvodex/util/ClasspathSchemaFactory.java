// Stand-in for the maker's library class nl.ixvodex.util.ClasspathSchemaFactory: XSD schemas loaded from a classpath folder, includes resolved by file name there.
package nl.ixvodex.util;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class ClasspathSchemaFactory {

    private final Class<?> anchor;
    private final String folder;
    private final Map<String, Schema> schemas = new ConcurrentHashMap<>();

    public ClasspathSchemaFactory(Class<?> anchor, String folder) {
        this.anchor = anchor;
        this.folder = folder.endsWith("/") ? folder : folder + "/";
    }

    public Schema getSchema(String schemaName) throws Exception {
        Schema schema = schemas.get(schemaName);
        if (schema != null) return schema;
        InputStream in = open(schemaName);
        if (in == null) throw new Exception("Schema " + schemaName + " not found in classpath folder " + folder);
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setResourceResolver(new ClasspathResolver());
        try (InputStream stream = in) {
            schema = factory.newSchema(new StreamSource(stream, schemaName));
        }
        schemas.put(schemaName, schema);
        return schema;
    }

    private InputStream open(String location) {
        String name = location.substring(location.lastIndexOf('/') + 1);
        return anchor.getResourceAsStream(folder + name);
    }

    private static LSInput createInput() {
        try {
            DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
            return ls.createLSInput();
        } catch (Exception e) {
            return null;
        }
    }

    private class ClasspathResolver implements LSResourceResolver {
        @Override
        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
            if (systemId == null) return null;
            InputStream in = open(systemId);
            if (in == null) return null;
            LSInput input = createInput();
            if (input == null) return null;
            input.setByteStream(in);
            input.setSystemId(systemId.substring(systemId.lastIndexOf('/') + 1));
            input.setPublicId(publicId);
            return input;
        }
    }
}
