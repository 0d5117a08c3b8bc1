// Stand-in for the maker's library class nl.ixvodex.fews.system.data.runs.WhatIf: a what-if scenario read from its XML.
package nl.ixvodex.fews.system.data.runs;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.ixvodex.fews.system.data.DataStoreException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a what-if scenario namespace-agnostically: id, name and userId from attributes or child elements of the root,
 * templateId from whatIfTemplateId (or templateId), the referenced templates from every whatIfTemplateId/whatIfId below the root.
 */
public final class WhatIf {

    private final String id;
    private final String name;
    private final String userId;
    private final String templateId;
    private final List<String> referencedTemplates;

    private WhatIf(String id, String name, String userId, String templateId, List<String> referencedTemplates) {
        this.id = id;
        this.name = name;
        this.userId = userId;
        this.templateId = templateId;
        this.referencedTemplates = referencedTemplates;
    }

    public static WhatIf createFromXmlText(String xml) throws DataStoreException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new DataStoreException("Cannot read what-if scenario: " + e.getMessage(), e);
        }
        String id = value(root, "id");
        if (id == null) throw new DataStoreException("What-if scenario without id");
        String templateId = value(root, "whatIfTemplateId");
        List<String> referenced = new ArrayList<>();
        NodeList all = root.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            String localName = all.item(i).getLocalName();
            if (localName.equals("whatIfTemplateId") || localName.equals("whatIfId")) referenced.add(all.item(i).getTextContent().trim());
        }
        return new WhatIf(id, value(root, "name"), value(root, "userId"), templateId != null ? templateId : value(root, "templateId"), referenced);
    }

    private static String value(Element element, String name) {
        if (element.hasAttribute(name)) return element.getAttribute(name);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getLocalName())) return child.getTextContent().trim();
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public List<String> getReferencedTemplates() {
        return referencedTemplates;
    }
}
