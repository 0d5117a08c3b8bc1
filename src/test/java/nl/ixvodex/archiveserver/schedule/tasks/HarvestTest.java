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

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.ArchiveMetaDataReader;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaData;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.simulation.SimulationMetaData;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.archiveserver.ArchiveServerTestServer;
import nl.ixvodex.archiveserver.ElasticsearchRule;
import nl.ixvodex.archiveserver.catalogue.indeces.ExternalForecastIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;
import nl.ixvodex.archiveserver.catalogue.indeces.SimulatedDataIndex;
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

    @Test
    public void t6TimeSeriesIndexingOffStillIndexesTheDataSetsWithTheirAreaAndPeriod() throws Exception {
        File folder = TestArchive.dataSetFolder(data, DAY, "areaE", "externalForecast");
        File cache = context().getArchiveServerConfig().getCacheFolder();
        new ExternalForecastIndex(context().getClient(), data, cache, false).insertRecord((ExternalForecastMetaData) read(externalForecast(folder, "areaE")));
        new SimulatedDataIndex(context().getClient(), data, cache, Set.of(), false)
                .insertRecord((SimulationMetaData) read(TestArchive.simulated(TestArchive.dataSetFolder(data, DAY, "areaB", "simulated/wf"), "areaB")));
        context().getClient().flushRequests();

        ExternalForecastMetaDataRecord record = forecasts("search", "externalforecastmetadata").get(0);
        assertEquals("areaE", record.getAreaId());
        assertEquals(DAY.atTime(10, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), record.getStartTime());
        assertEquals(record.getStartTime(), record.getExternalForecastTime());
        assertTrue(search("simulatedmetadata").contains("\"areaId\":\"areaB\""));
    }

    @Test
    public void t7NetcdfFileNotInTheMetaDataGetsARecordOfItsOwn() throws Exception {
        File folder = TestArchive.dataSetFolder(data, DAY, "areaF", "externalForecast");
        File metaDataFile = externalForecast(folder, "areaF");
        TestArchive.netcdf(new File(folder, "f2.nc"), "H.fc", "external forecasting", 26_310_540d);
        new ExternalForecastIndex(context().getClient(), data, context().getArchiveServerConfig().getCacheFolder(), true).insertRecord((ExternalForecastMetaData) read(metaDataFile));
        context().getClient().flushRequests();

        List<ExternalForecastMetaDataRecord> seamless = forecasts("seamless_integration_search", "externalforecastmetadata_seamless");
        assertEquals(2, seamless.size());
        for (ExternalForecastMetaDataRecord record : seamless) {
            assertEquals(1, record.getNetcdfFiles().size());
            assertEquals(new File(data, record.getNetcdfFiles().get(0)).length(), record.getFileSize());
        }
        assertTrue(forecasts("search", "externalforecastmetadata").stream().anyMatch(record -> record.getNetcdfFiles().equals(List.of(ArchiveUtil.getRelativeFile(new File(folder, "f1.nc"), data).toString()))));
    }

    private static File externalForecast(File folder, String areaId) throws Exception {
        TestArchive.netcdf(new File(folder, "f1.nc"), "H.fc", "external forecasting", 26_310_540d);
        return TestArchive.write(new File(folder, "metaData.xml"), "<externalForecastMetaData " + TestArchive.NS + "externalForecastMetaData.xsd'>"
                + "<netcdf><relativeFilePath>f1.nc</relativeFilePath><valueType>scalar</valueType><timeSeriesType>externalForecast</timeSeriesType>"
                + "<areaId>" + areaId + "</areaId><sourceId>src1</sourceId><externalForecastTime " + TestArchive.TIME + "/><creationTime " + TestArchive.TIME + "/>"
                + "<startTime " + TestArchive.TIME + "/><endTime " + TestArchive.TIME + "/></netcdf></externalForecastMetaData>");
    }

    private static MetaData read(File metaDataFile) throws Exception {
        return ArchiveMetaDataReader.readMetaData(metaDataFile, ArchiveUtil.getSchemaName(metaDataFile));
    }

    private static List<ExternalForecastMetaDataRecord> forecasts(String type, String index) {
        context().getClient().refresh();
        return List.copyOf(context().getClient().getRecords(new CatalogueQuery(), type, index, ExternalForecastMetaDataRecord.class));
    }
}
