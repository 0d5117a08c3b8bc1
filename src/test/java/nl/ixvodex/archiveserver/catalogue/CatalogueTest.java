package nl.ixvodex.archiveserver.catalogue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.archiveserver.ArchiveServerTestServer;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The catalogue against a real Elasticsearch, run once for the class from the unpacked example/elasticsearch through the program's
 * own ArchiveServerUtil and stopped at the end (also when a test fails). The webapp runs with the example config (port 9200).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogueTest {

    private static final String URL = "http://localhost:9200";
    private static ArchiveServerTestServer server;

    @ClassRule
    public static final ExternalResource ELASTICSEARCH = new ExternalResource() {
        @Override
        protected void before() throws Throwable {
            assertEquals("another Elasticsearch runs at " + URL, -1, ArchiveServerUtil.getProcessId(URL));
            ArchiveServerUtil.startAndWaitForCatalogue(URL, new File("example/elasticsearch").getAbsolutePath());
            request("DELETE", "/_all", null);
            System.setProperty("archive.example", new File("example").getAbsolutePath());
            server = new ArchiveServerTestServer(ArchiveServerTestServer.exampleConfig());
        }

        @Override
        protected void after() {
            try {
                if (server != null) server.close();
                ArchiveServerUtil.stopCatalogue(URL);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    @Test
    public void t4ProxyForwardsSearchAndRefusesDotDot() throws Exception {
        assertTrue(server.get("/elastic").contains("You Know, for Search"));
        request("PUT", "/proxytest/search/1?refresh=true", "{\"areaId\":\"area1\"}");
        String hits = post("/elastic/proxytest/_search", "{\"query\":{\"term\":{\"areaId\":\"area1\"}}}");
        assertTrue(hits, hits.contains("\"total\":1"));
        assertFalse(post("/elastic/proxytest/%2e%2e/_search", "{}").contains("\"hits\""));
        assertFalse(post("/elastic/proxytest/_mapping", "{}").contains("proxytest"));
    }

    @Test
    public void t9StopCatalogueEndsTheProcess() throws Exception {
        assertNotEquals(-1, ArchiveServerUtil.getProcessId(URL));
        ArchiveServerUtil.stopCatalogue(URL);
        assertEquals(-1, ArchiveServerUtil.getProcessId(URL));
    }

    private static String post(String path, String body) throws Exception {
        HttpURLConnection connection = server.open(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return ArchiveServerTestServer.readText(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    private static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return ArchiveServerTestServer.readText(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
    }
}
