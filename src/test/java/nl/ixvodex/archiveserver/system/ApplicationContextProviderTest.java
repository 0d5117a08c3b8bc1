package nl.ixvodex.archiveserver.system;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.archiveserver.ArchiveServerTestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ApplicationContextProviderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startWithExampleConfigPublishesContextAndServesNameAndDataFiles() throws Exception {
        File example = temp.newFolder("example");
        System.setProperty("archive.example", example.getAbsolutePath());
        File dataFile = new File(example, "data/2019/01/area/01/observed/file.nc");
        dataFile.getParentFile().mkdirs();
        Files.write(dataFile.toPath(), new byte[]{1, 2, 3});

        try (ArchiveServerTestServer server = new ArchiveServerTestServer(ArchiveServerTestServer.exampleConfig())) {
            ApplicationContext context = ApplicationContextProvider.getContext();
            assertNotNull(context);
            assertTrue(context.getArchiveServerConfig().isValid());
            assertEquals(dataFile, new File(context.getArchiveServerConfig().getArchiveDataFolder(), "2019/01/area/01/observed/file.nc"));

            assertEquals("Example archive " + System.getProperty("archive.version"), server.get("/name"));
            assertEquals("\u0001\u0002\u0003", server.get("/download/2019/01/area/01/observed/file.nc"));
            assertEquals("", server.get("/download/2019/01/area/01/observed/missing.nc"));
        }
        assertNull(ApplicationContextProvider.getContext());
    }

    @Test
    public void startWithMissingConfigPublishesInvalidConfig() throws Exception {
        File missing = new File(temp.getRoot(), "archiveServerConfig.xml");
        try (ArchiveServerTestServer server = new ArchiveServerTestServer(missing)) {
            assertFalse(ApplicationContextProvider.getContext().getArchiveServerConfig().isValid());
            assertEquals(missing, ApplicationContextProvider.getContext().getArchiveServerConfig().getArchiveServerConfigFile());
            assertEquals(-1, ApplicationContextProvider.getContext().getCatalogueIndeces().getCount());
        }
    }

    @Test
    public void stopEndsTheHealthCheckerThread() throws Exception {
        System.setProperty("archive.example", temp.newFolder("example").getAbsolutePath());
        Set<Thread> before = healthCheckerThreads();
        Set<Thread> started;
        try (ArchiveServerTestServer server = new ArchiveServerTestServer(ArchiveServerTestServer.exampleConfig())) {
            started = healthCheckerThreads();
            started.removeAll(before);
            assertEquals(1, started.size());
        }
        Thread thread = started.iterator().next();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    private static Set<Thread> healthCheckerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("_HealthCheckerThread")).collect(Collectors.toSet());
    }
}
