package nl.ixvodex.archiveserver.gui;

import java.io.File;
import java.nio.file.Files;

import nl.ixvodex.archiveserver.ArchiveServerTestServer;
import nl.ixvodex.archiveserver.ElasticsearchRule;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

public class ScreensTest {

    @ClassRule
    public static final ElasticsearchRule ELASTICSEARCH = new ElasticsearchRule();

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static ArchiveServerTestServer server;
    private static File example;

    @BeforeClass
    public static void start() throws Exception {
        example = temp.newFolder("example");
        FileUtils.copyDirectory(new File("example/config"), new File(example, "config"));
        new File(example, "data").mkdirs();
        // the catalogue screen shows the log of the Elasticsearch that the build unpacked
        Files.createSymbolicLink(new File(example, "elasticsearch").toPath(), new File("example/elasticsearch").getAbsoluteFile().toPath());
        new File(example, "logs").mkdirs();
        Files.writeString(new File(example, "logs/ArchiveServerLog-2026-01-01.txt").toPath(),
                "2026-01-01 10:00:00 INFO  ArchiveTaskRunLogger - ---TASK:file sweeper ACTION:start task at:01-01-2026 10:00\n");
        System.setProperty("archive.example", example.getAbsolutePath());
        server = new ArchiveServerTestServer(ArchiveServerTestServer.exampleConfig());
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) server.close();
    }

    private static void assertContains(String page, String... texts) {
        for (String text : texts) assertTrue(text + " not in " + page, page.contains(text));
    }

    @Test
    public void everyScreenRendersItsBeansData() throws Exception {
        assertContains(server.get("/index.xhtml"), new File(example, "data").getAbsolutePath(), "Config file is read successfully",
                "Missing source ids in observed data sets", "Search for orphan netcdf files (external forecasts)");
        assertContains(server.get("/catalogue.xhtml"), "Catalogue is running with process id", "Reverse proxy is available at /deltares-archive-server/elastic", "started");
        assertContains(server.get("/archivetasks.xhtml"), "incremental harvester internal catalogue", "file sweeper");
        assertContains(server.get("/archivetasksrunoverview.xhtml"), "file sweeper", "start task", "01-01-2026 10:00");
        assertContains(server.get("/manageconfig.xhtml"), "Areas.xml", "ExternalStorages.xml", "expiredDataSets.csv", "config?schemaName=areas.xsd&amp;fileName=Areas.xml");
        assertContains(server.get("/systemmetrics.xhtml"), "Please run the system metrics calculator");
    }
}
