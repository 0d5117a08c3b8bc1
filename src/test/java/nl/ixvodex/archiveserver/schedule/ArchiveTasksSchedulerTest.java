package nl.ixvodex.archiveserver.schedule;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import nl.ixvodex.archiveserver.ArchiveServerTestServer;
import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;
import nl.ixvodex.archiveserver.gui.archivetasks.ArchiveTasksRunOverviewController;
import nl.ixvodex.archiveserver.schedule.logging.ArchiveRunLogEntry;
import nl.ixvodex.archiveserver.schedule.logging.ArchiveTaskRunner;
import nl.ixvodex.archiveserver.schedule.tasks.ArchiveTask;
import nl.ixvodex.archiveserver.schedule.tasks.ArchiveTasks;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The archive tasks as the start joins them: scheduled from the example ArchiveTasksSchedule.xml, rebuilt by a schedule upload, listed by /status.
 */
public class ArchiveTasksSchedulerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ArchiveServerTestServer server;
    private File example;

    @Before
    public void start() throws Exception {
        example = temp.newFolder("example");
        FileUtils.copyDirectory(new File("example/config"), new File(example, "config"));
        new File(example, "data").mkdirs();
        System.setProperty("archive.example", example.getAbsolutePath());
        server = new ArchiveServerTestServer(ArchiveServerTestServer.exampleConfig());
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private static List<String> runLog(String taskId) {
        ArchiveTasksRunOverviewController overview = new ArchiveTasksRunOverviewController();
        overview.init();
        return overview.getAllEntries().stream().filter(e -> e.getTaskId().equals(taskId)).map(ArchiveRunLogEntry::getAction).collect(Collectors.toList());
    }

    private static List<String> waitForRunLog(String taskId, int lines) throws InterruptedException {
        for (int i = 0; i < 100 && runLog(taskId).size() < lines; i++) Thread.sleep(200);
        return runLog(taskId);
    }

    private HttpURLConnection uploadSchedule(String xml) throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"ArchiveTasksSchedule.xml\"\r\nContent-Type: text/xml\r\n\r\n" + xml + "\r\n--b--\r\n";
        return server.post("/config?schemaName=archiveTasksSchedule.xsd&fileName=ArchiveTasksSchedule.xml", "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startSchedulesTheExampleTasksAndRunsTheTaskThatIsDue() throws Exception {
        List<ArchiveTaskSchedule> schedules = ApplicationContextProvider.getContext().getArchiveTasks().getArchiveTaskSchedule();
        assertEquals(13, schedules.size());
        assertEquals(1, ApplicationContextProvider.getContext().getArchiveTasks().getArchiveTaskScheduler().getActiveTasksCount());

        assertEquals(List.of("task failed", "start task"), waitForRunLog("incremental harvester internal catalogue", 2));

        JsonNode status = new ObjectMapper().readTree(server.get("/status"));
        assertEquals(-1, status.get("count").asInt());
        assertEquals(13, status.get("list").size());
        assertEquals("Incremental harvester internal catalogue", status.get("list").get(0).get("name").asText());
        assertTrue(status.get("list").get(0).get("scheduled").asBoolean());
    }

    @Test
    public void uploadedScheduleRebuildsTheTasksThatStillRunAndAnInvalidOneIsRefused() throws Exception {
        String schedule = new String(Files.readAllBytes(new File("example/config/ArchiveTasksSchedule.xml").toPath()), StandardCharsets.UTF_8)
                .replace("<runInterval>1</runInterval>\n\t\t<active>true</active>", "<runInterval>1</runInterval>\n\t\t<active>false</active>")
                .replace("</scheduledArchiveTask>\n", "</scheduledArchiveTask>\n\t<scheduledArchiveTask>\n\t\t<predefinedArchiveTask>data management tool</predefinedArchiveTask>\n"
                        + "\t\t<startTime>00:00:00</startTime>\n\t\t<endTime>23:59:59</endTime>\n\t\t<runInterval>1</runInterval>\n\t\t<active>true</active>\n"
                        + "\t</scheduledArchiveTask>\n");
        schedule = schedule.replace("\t<manualArchiveTask>\n\t\t<predefinedArchiveTask>data management tool</predefinedArchiveTask>\n\t\t<description>Data management tool</description>\n\t</manualArchiveTask>\n", "");

        HttpURLConnection connection = uploadSchedule(schedule);
        assertEquals(200, connection.getResponseCode());
        assertEquals("upload of file with schema archiveTasksSchedule.xsd was successful", ArchiveServerTestServer.readText(connection.getInputStream()).split("<")[0].trim());
        assertEquals(List.of("task finished", "start task"), waitForRunLog("data management tool", 2));
        assertTrue(new File(example, "dataManagementTool/expiredDataSets.csv").exists());

        connection = uploadSchedule(schedule.replace("00:00:00", "midnight"));
        assertTrue(ArchiveServerTestServer.readText(connection.getInputStream()).startsWith("Uploaded file does not conform to schema: archiveTasksSchedule.xsd"));
        assertEquals(schedule, new String(Files.readAllBytes(new File(example, "config/ArchiveTasksSchedule.xml").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void taskScreensRenderEmptyWithoutAValidConfig() throws Exception {
        server.close();
        server = new ArchiveServerTestServer(new File(temp.getRoot(), "archiveServerConfig.xml"));
        for (String page : List.of("/archivetasks.xhtml", "/archivetasksrunoverview.xhtml")) {
            assertEquals(page, 200, server.open(page).getResponseCode());
            assertTrue(page, server.get(page).contains("No records found"));
        }
    }

    @Test
    public void uploadMessageShowsTheFileNameAsText() throws Exception {
        new File(example, "dataManagementTool").mkdirs();
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"expired.csv\"\r\nContent-Type: text/csv\r\n\r\nnorth;2019\r\n--b--\r\n";
        HttpURLConnection connection = server.post("/config?schemaName=&fileName=Rhine%20%26%20Meuse.csv", "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        assertEquals("upload of file Rhine &amp; Meuse.csv was successful", ArchiveServerTestServer.readText(connection.getInputStream()).split("<")[0].trim());
        assertEquals("north;2019", new String(Files.readAllBytes(new File(example, "dataManagementTool/expiredDataSets.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void taskThatThrowsStaysFailedInItsStatusAndRunLog() throws Exception {
        String[] status = {null};
        ArchiveTaskRunner runner = new ArchiveTaskRunner(new ArchiveTask() {
            public String getId() { return "failing task"; }
            public boolean runTask() throws Exception { throw new IllegalStateException("no data folder"); }
            public String getCurrentStatus() { return status[0]; }
            public void endTask(String message) { status[0] = message; }
            public String getTaskGroupId() { return "failingGroup"; }
            public void dispose() { }
        }, groupId -> false);
        runner.start();
        for (int i = 0; i < 100 && runner.isRunning(); i++) Thread.sleep(100);

        assertEquals("failed with error:no data folder", runner.getCurrentStatus());
        assertEquals(List.of("task failed", "start task"), runLog("failing task"));
    }

    @Test
    public void rebuildAfterAnInvalidConfigLeftTheTasksUnscheduledDoesNotFail() throws Exception {
        File configFile = new File(example, "noName.xml");
        Files.write(configFile.toPath(), new String(Files.readAllBytes(ArchiveServerTestServer.exampleConfig().toPath()), StandardCharsets.UTF_8)
                .replaceAll("<archiveServerName>.*</archiveServerName>", "").getBytes(StandardCharsets.UTF_8));
        ArchiveServerConfig config = new ArchiveServerConfig(configFile);
        ArchiveTasks archiveTasks = new ArchiveTasks(config, new CatalogueIndeces(config, null), null, new DataManagementToolConfig());
        archiveTasks.init();

        archiveTasks.rebuildArchiveTasks();
        assertNull(archiveTasks.getArchiveTaskScheduler());
    }
}
