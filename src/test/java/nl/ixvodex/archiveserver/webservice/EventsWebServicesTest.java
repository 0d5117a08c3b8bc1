package nl.ixvodex.archiveserver.webservice;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.archiveserver.ArchiveServerTestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EventsWebServicesTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static File example;
    private static ArchiveServerTestServer server;

    @BeforeClass
    public static void start() throws Exception {
        example = temp.newFolder("example");
        System.setProperty("archive.example", example.getAbsolutePath());
        server = new ArchiveServerTestServer(ArchiveServerTestServer.exampleConfig());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static String event(String id, String areaId) {
        return "<singleEvent xmlns=\"http://www.ixvodex.nl/fews/archive\"><event id=\"" + id + "\" name=\"Storm " + id + "\"><area id=\"" + areaId + "\"/>"
                + "<eventTypeId>storm</eventTypeId><startTime date=\"2020-01-01\" time=\"00:00:00\"/><endTime date=\"2020-01-02\" time=\"12:00:00\"/>"
                + "<parameterId>H.obs</parameterId></event></singleEvent>";
    }

    private static HttpURLConnection post(String path, String contentType, byte[] body) throws Exception {
        return server.post(path, contentType, body);
    }

    private static List<String> zipEntries(String path) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(server.open(path).getInputStream())) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) names.add(entry.getName());
        }
        return names;
    }

    @Test
    public void postedEventIsStoredAndComesBackInTheAreaZipAndMovesWithItsArea() throws Exception {
        HttpURLConnection connection = post("/events", "text/xml", event("e1", "north").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        assertEquals("Event Storm e1 is uploaded successfully", ArchiveServerTestServer.readText(connection.getInputStream()));
        File eventFile = new File(example, "events/north/north_e1.xml");
        assertTrue(ArchiveMetadataUtil.verifySchema(eventFile, "singleEvent.xsd"));
        assertEquals(List.of("north_e1.xml"), zipEntries("/events?areaId=north"));

        assertEquals(200, post("/events", "text/xml", event("e1", "south").getBytes(StandardCharsets.UTF_8)).getResponseCode());
        assertFalse(eventFile.exists());
        assertEquals(List.of(), zipEntries("/events?areaId=north"));
        assertEquals(List.of("south_e1.xml"), zipEntries("/events?areaId=south"));
    }

    @Test
    public void malformedEventIsRefused() throws Exception {
        assertEquals(400, post("/events", "text/xml", "<singleEvent><event/>".getBytes(StandardCharsets.UTF_8)).getResponseCode());
    }

    @Test
    public void attachmentIsPostedAndFetchedAgain() throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"../photo.txt\"\r\nContent-Type: text/plain\r\n\r\nwater on the road\r\n--b--\r\n";
        HttpURLConnection connection = post("/attachment?eventId=e3&areaId=west", "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        assertTrue(new File(example, "events/west/e3/photo.txt").isFile());
        assertEquals("water on the road", server.get("/attachment?areaId=west&attachment=e3/photo.txt"));
    }

    @Test
    public void dataSetImportRequestIsWrittenAsAValidFile() throws Exception {
        String request = "<dataSets xmlns=\"http://www.ixvodex.nl/fews/archive\"><dataSet><relativePathMetaDataFile>2020/01/north/1/observed/metaData.xml</relativePathMetaDataFile>"
                + "<areaId>north</areaId></dataSet></dataSets>";
        assertEquals(200, post("/dataSetImport", "text/xml", request.getBytes(StandardCharsets.UTF_8)).getResponseCode());
        File[] files = new File(example, "import").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_DataImportRequest.xml"));
        assertTrue(ArchiveMetadataUtil.verifySchema(files[0], "dataImport.xsd"));
        assertTrue(Files.readString(files[0].toPath()).contains("2020/01/north/1/observed/metaData.xml"));
    }

    @Test
    public void attachmentLargerThanTheMemoryThresholdIsStored() throws Exception {
        byte[] head = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"flood.mp4\"\r\nContent-Type: video/mp4\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] tail = "\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8);
        int size = 26 * 1024 * 1024;
        byte[] body = new byte[head.length + size + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(tail, 0, body, head.length + size, tail.length);
        assertEquals(200, post("/attachment?eventId=e4&areaId=west", "multipart/form-data; boundary=b", body).getResponseCode());
        assertEquals(size, new File(example, "events/west/e4/flood.mp4").length());
    }
}
