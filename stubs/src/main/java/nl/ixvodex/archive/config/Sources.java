// Stand-in for the maker's library class nl.ixvodex.archive.config.Sources: the sources of Sources.xml.
package nl.ixvodex.archive.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Sources {

    private final List<Source> sources = new ArrayList<>();

    private Sources() {
    }

    /**
     * Reads <sources><source id="..."/>...; throws IOException when the file is missing or is not a sources file.
     */
    public static Sources createFromFile(File file) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Can not read " + file + ": " + e.getMessage(), e);
        }
        if (!"sources".equals(root.getLocalName())) throw new IOException(file + " is not a sources file");
        Sources result = new Sources();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("source".equals(node.getLocalName())) result.sources.add(new Source(((Element) node).getAttribute("id")));
        }
        return result;
    }

    public Source[] toArray() {
        return sources.toArray(new Source[0]);
    }
}
