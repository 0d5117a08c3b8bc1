package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.archiveserver.ArchiveServerTestServer;
import nl.ixvodex.archiveserver.ElasticsearchRule;
import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.gui.systemmetrics.SystemMetricsController;
import nl.ixvodex.archiveserver.gui.systemmetrics.StatisticsRow;
import nl.ixvodex.archiveserver.system.ApplicationContext;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import static nl.ixvodex.archiveserver.ElasticsearchRule.URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The harvest, clear and system metrics tasks on a small archive in a temporary folder, against a real Elasticsearch started once
 * for the class (as CatalogueTest) and a webapp started on that archive's config; the tests build on each other in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HarvestTest {

    private static final LocalDate DAY = LocalDate.of(2020, 1, 5);
    private static ArchiveServerTestServer server;
    private static File data;

    @ClassRule
    public static final ElasticsearchRule ELASTICSEARCH = new ElasticsearchRule();

    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ArchiveServerTestServer(TestArchive.config(TEMP.getRoot()));
        data = context().getArchiveServerConfig().getArchiveDataFolder();
    }

    @AfterClass
    public static void closeServer() throws Exception {
        if (server != null) server.close();
    }

    @Test
    public void t1FullHarvestIndexesEveryDataSetAndCountsAnInvalidMetaDataFileAsFailure() throws Exception {
        TestArchive.observed(TestArchive.dataSetFolder(data, DAY, "areaA", "observed"), "areaA", " version='0'");
        TestArchive.simulated(TestArchive.dataSetFolder(data, DAY, "areaB", "simulated/wf"), "areaB");
        TestArchive.write(new File(TestArchive.dataSetFolder(data, DAY, "areaB", "broken"), "metaData.xml"),
                "<netcdfMetaData " + TestArchive.NS + "netcdfMetaData.xsd'><netcdf><relativeFilePath>x.nc</relativeFilePath></netcdf></netcdfMetaData>");

        ElasticSearchHarvesterTask task = harvester(false);
        assertFalse(task.runTask());
        assertTrue(task.getCurrentStatus(), task.getCurrentStatus().endsWith("inserted or updated 3, deleted 0, failures 1, incomplete data sets 0"));

        List<ObservedMetaDataRecord> observed = observed();
        assertEquals(1, observed.size());
        assertEquals("areaA", observed.get(0).getAreaId());
        assertEquals(Set.of("loc1", "loc2"), observed.get(0).getTimeSeries().stream().map(TimeSeriesRecord::getLocationId).collect(Collectors.toSet()));
        assertEquals(0, observed.get(0).getTimeSeries().get(0).getTimeSeriesType()); // external historical
        assertTrue(search("simulatedmetadata").contains("\"areaId\":\"areaB\""));
        assertTrue(search("simulatedmetadata_seamless").contains("\"parameterId\":\"H.sim\""));
        assertEquals(2, count("metadatafiles"));
        String dataTypeInfo = new String(Files.readAllBytes(new File(TEMP.getRoot(), "config/DataTypeInfo.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(dataTypeInfo, dataTypeInfo.contains("id=\"OBSERVED\"") && dataTypeInfo.contains("src1") && !dataTypeInfo.contains("SIMULATED"));
    }

    @Test
    public void t2DataSetRemovedFromDiskDisappearsOnTheNextFullHarvest() throws Exception {
        FileUtils.deleteDirectory(TestArchive.dataSetFolder(data, DAY, "areaB", "broken"));
        FileUtils.deleteDirectory(TestArchive.dataSetFolder(data, DAY, "areaA", "observed"));

        ElasticSearchHarvesterTask task = harvester(false);
        assertTrue(task.getCurrentStatus(), task.runTask());
        assertTrue(task.getCurrentStatus(), task.getCurrentStatus().contains("deleted 2,")); // the observed record and its metaData.xml record

        assertEquals(0, observed().size());
        assertEquals(1, count("simulatedmetadata"));
        assertEquals(1, count("metadatafiles"));
    }

    @Test
    public void t3IncrementalHarvestPicksUpADataSetOfTodayAndDeletesNothing() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        TestArchive.observed(TestArchive.dataSetFolder(data, today, "areaA", "observed"), "areaA", " version='0'");
        FileUtils.deleteDirectory(TestArchive.dataSetFolder(data, DAY, "areaB", "simulated"));

        ElasticSearchHarvesterTask task = harvester(true);
        assertTrue(task.getCurrentStatus(), task.runTask());
        assertTrue(task.getCurrentStatus(), task.getCurrentStatus().endsWith("inserted or updated 1, deleted 0, failures 0, incomplete data sets 0"));

        assertEquals(1, observed().size());
        assertEquals(1, count("simulatedmetadata"));
    }

    @Test
    public void t4SystemMetricsCountTheDataSetsPerIndex() throws Exception {
        File folder = context().getArchiveServerConfig().getSystemMetricsFolder();
        assertTrue(new SystemMetricsTask(context().getCatalogueIndeces(), folder).runTask());

        assertTrue(new File(folder, "system-metrics.zip").exists());
        assertEquals(2, Files.readAllLines(new File(folder, "observedmetadata-systemmetrics.csv").toPath()).size());
        SystemMetricsController controller = new SystemMetricsController();
        controller.init();
        StatisticsRow total = controller.getRows().get(controller.getRows().size() - 1);
        assertEquals("total", total.getIdentifier());
        assertEquals(1, total.getDataSetCount("observedmetadata"));
        assertEquals(1, total.getDataSetCount("simulatedmetadata"));
        assertEquals(0, total.getDataSetCount("snapshot"));
    }

    @Test
    public void t5ClearLeavesEveryIndexEmptyButPresent() throws Exception {
        assertTrue(new ClearElasticSearchCatalogueTask(context().getCatalogueIndeces(), context().getArchiveServerConfig()).runTask());

        List<MappingProvider> providers = context().getCatalogueIndeces().getMetaDataIndeces();
        for (MappingProvider provider : providers) {
            for (String index : provider.getIndexName()) assertEquals(index, 0, count(index));
        }
        assertEquals(0, count("metadatafiles"));
    }

    private static ApplicationContext context() {
        return ApplicationContextProvider.getContext();
    }

    private static ElasticSearchHarvesterTask harvester(boolean incremental) {
        return new ElasticSearchHarvesterTask(context().getCatalogueIndeces(), context().getArchiveServerConfig(), context().getClient(), incremental);
    }

    private static List<ObservedMetaDataRecord> observed() {
        context().getClient().refresh();
        return List.copyOf(context().getClient().getRecords(new CatalogueQuery(), "search", "observedmetadata", ObservedMetaDataRecord.class));
    }

    private static String search(String index) throws Exception {
        context().getClient().refresh();
        return request("GET", "/" + index + "/_search");
    }

    /** The document count of the index; fails when the index is missing. */
    private static int count(String index) throws Exception {
        String count = search(index).replaceAll("(?s).*\"hits\":\\{\"total\":(\\d+).*", "$1");
        return Integer.parseInt(count);
    }

    private static String request(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        return ArchiveServerTestServer.readText(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
    }
}
