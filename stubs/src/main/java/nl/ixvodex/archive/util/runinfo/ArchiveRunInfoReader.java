// Stand-in for the maker's library class nl.ixvodex.archive.util.runinfo.ArchiveRunInfoReader: reads the runInfo.xml beside a simulated data set.
package nl.ixvodex.archive.util.runinfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Takes userId and taskRunId from runInfo.xml: elements with those local names, or attributes with those names, or
 * property elements whose key attribute is that name (value attribute). A missing file gives nulls.
 */
public class ArchiveRunInfoReader implements AutoCloseable {

    private final File file;

    public ArchiveRunInfoReader(File file) {
        this.file = file;
    }

    public ArchiveRunInfo getRunInfo() throws IOException {
        String[] values = new String[2];
        if (!file.exists()) return new ArchiveRunInfo(null, null);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(in);
            while (reader.hasNext()) {
                if (reader.next() != XMLStreamReader.START_ELEMENT) continue;
                for (int i = 0; i < reader.getAttributeCount(); i++) take(values, reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                take(values, reader.getAttributeValue(null, "key"), reader.getAttributeValue(null, "value"));
                String name = reader.getLocalName();
                if (name.equals("userId") || name.equals("taskRunId")) take(values, name, reader.getElementText().trim());
            }
        } catch (XMLStreamException e) {
            throw new IOException("Cannot read " + file, e);
        }
        return new ArchiveRunInfo(values[0], values[1]);
    }

    private static void take(String[] values, String name, String value) {
        if ("userId".equals(name) && values[0] == null) values[0] = value;
        if ("taskRunId".equals(name) && values[1] == null) values[1] = value;
    }

    @Override
    public void close() {
    }
}
