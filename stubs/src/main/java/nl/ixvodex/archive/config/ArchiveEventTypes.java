// Stand-in for the maker's library class nl.ixvodex.archive.config.ArchiveEventTypes: the event types of EventTypes.xml.
package nl.ixvodex.archive.config;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ArchiveEventTypes {

    private final Map<String, ArchiveEventType> types = new LinkedHashMap<>();

    private ArchiveEventTypes() {
    }

    /**
     * Reads <eventTypes><eventType id="..."><historicalEvent>true</historicalEvent></eventType>...; a missing file gives no types.
     */
    static ArchiveEventTypes createFromFile(File file) throws IOException {
        ArchiveEventTypes eventTypes = new ArchiveEventTypes();
        if (!file.exists()) return eventTypes;
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Can not read " + file + ": " + e.getMessage(), e);
        }
        if (!"eventTypes".equals(root.getLocalName())) throw new IOException(file + " is not an eventTypes file");
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!"eventType".equals(node.getLocalName())) continue;
            Element element = (Element) node;
            boolean historical = false;
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if ("historicalEvent".equals(child.getLocalName())) {
                    String text = child.getTextContent().trim();
                    historical = text.equals("true") || text.equals("1");
                }
            }
            String id = element.getAttribute("id");
            eventTypes.types.put(id, new ArchiveEventType(historical));
        }
        return eventTypes;
    }

    /**
     * The event type with the id, or null when EventTypes.xml does not define it.
     */
    public ArchiveEventType getArchiveEventType(String eventTypeId) {
        return types.get(eventTypeId);
    }
}
