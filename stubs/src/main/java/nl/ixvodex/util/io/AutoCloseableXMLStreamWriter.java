// Stand-in for the maker's library interface nl.ixvodex.util.io.AutoCloseableXMLStreamWriter: a StAX writer for try-with-resources.
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface AutoCloseableXMLStreamWriter extends XMLStreamWriter, AutoCloseable {

    /**
     * Ends the document and flushes; the underlying writer stays open.
     */
    @Override
    void close() throws XMLStreamException;
}
