package nl.ixvodex.archiveserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.ixvodex.archiveserver.util.ArchiveServerUtil;

import org.junit.rules.ExternalResource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A real Elasticsearch for a test class: started from the unpacked example/elasticsearch through the program's own ArchiveServerUtil
 * with no indices, and at the end emptied and stopped (also when a test or the class setup fails).
 */
public class ElasticsearchRule extends ExternalResource {

    public static final String URL = "http://localhost:9200";

    @Override
    protected void before() throws Throwable {
        assertEquals("another Elasticsearch runs at " + URL, -1, ArchiveServerUtil.getProcessId(URL));
        ArchiveServerUtil.startAndWaitForCatalogue(URL, new File("example/elasticsearch").getAbsolutePath());
        try {
            deleteAllIndices();
        } catch (Throwable t) {
            ArchiveServerUtil.stopCatalogue(URL);
            throw t;
        }
    }

    @Override
    protected void after() {
        try {
            try {
                if (ArchiveServerUtil.getProcessId(URL) != -1) deleteAllIndices(); // a test may have stopped it already
            } finally {
                ArchiveServerUtil.stopCatalogue(URL);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void deleteAllIndices() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + "/_all").openConnection();
        connection.setRequestMethod("DELETE");
        assertTrue(connection.getResponseCode() < 400);
        connection.disconnect();
    }
}
