package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaData;
import nl.ixvodex.archiveserver.ArchiveServerTestServer;
import nl.ixvodex.archiveserver.ElasticsearchRule;
import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.catalogue.indeces.ObservedDataIndex;
import nl.ixvodex.archiveserver.catalogue.server.ElasticEmbeddedClient;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The tasks that read observed data sets from the catalogue, against a real Elasticsearch started once for the class through the
 * program's own ArchiveServerUtil and stopped at the end (also when a test fails). The observed records go in through ObservedDataIndex.
 */
public class ObservedDataTasksTest {

    private static ElasticEmbeddedClient client;

    @ClassRule
    public static final ElasticsearchRule ELASTICSEARCH = new ElasticsearchRule();

    @BeforeClass
    public static void createClient() {
        client = new ElasticEmbeddedClient(ElasticsearchRule.URL);
    }

    @AfterClass
    public static void closeClient() throws Exception {
        if (client != null) client.getClient().close();
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ArchiveServerConfig config;
    private CatalogueIndeces indeces;

    @Before
    public void setUp() throws Exception {
        System.setProperty("archive.example", temp.getRoot().getAbsolutePath());
        config = new ArchiveServerConfig(ArchiveServerTestServer.exampleConfig());
        config.getArchiveDataFolder().mkdirs();
        config.getCacheFolder().mkdirs();
        client.deleteIndex("observedmetadata");
        indeces = new CatalogueIndeces(config, client);
        indeces.init();
    }

    @Test
    public void historicalEventsExporterCopiesHistoricalEventsWithTheObservedFilesOfTheirPeriod() throws Exception {
        write(new File(config.getConfigFolder(), "EventTypes.xml"), "<eventTypes xmlns='http://www.ixvodex.nl/fews/archive'>"
                + "<eventType id='flood'><historicalEvent>true</historicalEvent></eventType><eventType id='drill'/></eventTypes>");
        write(new File(config.getEventsFolder(), "area/area_storm.xml"), event("storm", "flood"));
        write(new File(config.getEventsFolder(), "area/area_test.xml"), event("test", "drill"));
        config.getHistoricalEventsExportFolder().mkdirs();
        observedDataSet(LocalDate.of(2020, 1, 5), new String[]{"A"}, 1f);
        observedDataSet(LocalDate.of(2020, 1, 20), new String[]{"A"}, 2f);

        assertTrue(new HistoricalEventsExporterTask(config, client).runTask());

        File export = config.getHistoricalEventsExportFolder();
        assertTrue(new File(export, "area_storm.xml").exists());
        assertTrue(new File(export, "area_storm/2020/01/area/5/observed/data.nc").exists());
        assertTrue(new File(export, "area_storm/2020/01/area/5/observed/metaData.xml").exists());
        assertFalse(new File(export, "area_storm/2020/01/area/20").exists());
        assertFalse(new File(export, "area_test.xml").exists());
        assertFalse(new File(export, "area_test").exists());
    }

    @Test
    public void amalgamateMergesTheDailyDataSetsOfAMonthAndLeavesThoseWithOtherStations() throws Exception {
        File day1 = observedDataSet(LocalDate.of(2020, 1, 1), new String[]{"A", "B"}, 1f);
        File day2 = observedDataSet(LocalDate.of(2020, 1, 2), new String[]{"A", "B"}, 2f);
        File other1 = observedDataSet(LocalDate.of(2020, 2, 1), new String[]{"A", "B"}, 3f);
        File other2 = observedDataSet(LocalDate.of(2020, 2, 2), new String[]{"A", "C"}, 4f);

        AmalgamateTask task = new AmalgamateTask(indeces, client, config);
        assertTrue(task.runTask());
        assertTrue(task.getCurrentStatus(), task.getCurrentStatus().startsWith("finished: 1 periods amalgamated, 1 skipped"));

        File merged = new File(config.getArchiveDataFolder(), "2020/01/area/1/observed_amalgamated");
        assertTrue(ArchiveMetadataUtil.verifySchema(new File(merged, "metaData.xml"), "netcdfMetaData.xsd"));
        ObservedNetcdfComplexType entry = ((NetcdfMetaDataComplexType) ArchiveCastorUtils.unmarshal(new File(merged, "metaData.xml"), NetcdfMetaDataComplexType.class)).getNetcdf(0);
        assertEquals("data.nc", entry.getRelativeFilePath());
        assertEquals((long) minutes(2020, 1, 2, 12) * 60_000L, ArchiveCastorUtils.getDateTime(entry.getEndTime().getDate(), entry.getEndTime().getTime(), TimeZoneUtils.GMT));
        try (NetcdfFile netcdf = NetcdfFile.open(new File(merged, "data.nc").getPath())) {
            assertArrayEquals(new double[]{minutes(2020, 1, 1, 0), minutes(2020, 1, 1, 12), minutes(2020, 1, 2, 0), minutes(2020, 1, 2, 12)},
                    (double[]) netcdf.findVariable("time").read().copyTo1DJavaArray(), 0);
            assertArrayEquals(new float[]{1f, 1f, 1f, 1f, 2f, 2f, 2f, 2f}, (float[]) netcdf.findVariable("H\\.obs").read().copyTo1DJavaArray(), 0);
            assertEquals("B", ((ArrayChar) netcdf.findVariable("station_id").read()).getString(1));
        }
        assertFalse(day1.exists());
        assertFalse(day2.getParentFile().exists());
        assertTrue(new File(other1, "data.nc").exists() && new File(other1, "metaData.xml").exists());
        assertTrue(new File(other2, "data.nc").exists() && new File(other2, "metaData.xml").exists());
    }

    private static String event(String id, String eventTypeId) {
        return "<singleEvent xmlns='http://www.ixvodex.nl/fews/archive'><event id='" + id + "'><area id='area'/><eventTypeId>" + eventTypeId + "</eventTypeId>"
                + "<startTime date='2020-01-05' time='00:00:00'/><endTime date='2020-01-06' time='00:00:00'/></event></singleEvent>";
    }

    /**
     * An observed data set of the day (values at 00:00 and 12:00 for each station) in <data>/<yyyy>/<MM>/area/<d>/observed, put in the
     * catalogue through ObservedDataIndex.
     */
    private File observedDataSet(LocalDate date, String[] stations, float value) throws Exception {
        File folder = new File(config.getArchiveDataFolder(), String.format("%d/%02d/area/%d/observed", date.getYear(), date.getMonthValue(), date.getDayOfMonth()));
        folder.mkdirs();
        double start = minutes(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), 0);
        writeNetcdf(new File(folder, "data.nc"), new double[]{start, start + 720}, stations, value);
        File metaDataFile = write(new File(folder, "metaData.xml"), "<netcdfMetaData xmlns='http://www.ixvodex.nl/fews/archive' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:schemaLocation='http://www.ixvodex.nl/fews/archive http://fews.ixvodex.nl/schemas//version1.0/archive-schemas/netcdfMetaData.xsd'>"
                + "<netcdf><relativeFilePath>data.nc</relativeFilePath><valueType>scalar</valueType><timeSeriesType>observed</timeSeriesType><areaId>area</areaId>"
                + "<sourceId>source</sourceId><creationTime date='" + date + "' time='23:00:00'/><startTime date='" + date + "' time='00:00:00'/>"
                + "<endTime date='" + date + "' time='12:00:00'/><header><parameterId>H.obs</parameterId></header></netcdf></netcdfMetaData>");
        long startMillis = (long) start * 60_000L;
        long creationTime = startMillis + 23 * 3600_000L;
        NetcdfContent content = new NetcdfContent("data.nc", "area", "source", new Period(startMillis, startMillis + 12 * 3600_000L), creationTime, Long.MIN_VALUE,
                NetcdfContent.ValueType.SCALAR, List.of(), Map.of(), false);
        new ObservedDataIndex(client, config.getArchiveDataFolder(), config.getCacheFolder())
                .insertRecord(new ObservedMetaData(metaDataFile, "area", creationTime, ArchiveTimeSeriesType.OBSERVED, List.of(content)));
        client.flushRequests();
        client.refresh();
        return folder;
    }

    private static void writeNetcdf(File file, double[] times, String[] stations, float value) throws Exception {
        NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
        writer.addUnlimitedDimension("time");
        writer.addDimension(null, "stations", stations.length);
        writer.addDimension(null, "char_leng_id", 8);
        Variable time = writer.addVariable(null, "time", DataType.DOUBLE, "time");
        writer.addVariableAttribute(time, new Attribute("units", "minutes since 1970-01-01 00:00:00.0 +0000"));
        writer.addVariableAttribute(time, new Attribute("standard_name", "time"));
        Variable stationId = writer.addVariable(null, "station_id", DataType.CHAR, "stations char_leng_id");
        writer.addVariableAttribute(stationId, new Attribute("cf_role", "timeseries_id"));
        Variable values = writer.addVariable(null, "H.obs", DataType.FLOAT, "time stations");
        writer.addVariableAttribute(values, new Attribute("_FillValue", -999f));
        writer.create();
        writer.write(time, ArrayDouble.factory(DataType.DOUBLE, new int[]{times.length}, times));
        ArrayChar ids = new ArrayChar.D2(stations.length, 8);
        for (int i = 0; i < stations.length; i++) ids.setString(i, stations[i]);
        writer.write(stationId, ids);
        ArrayFloat.D2 data = new ArrayFloat.D2(times.length, stations.length);
        for (int i = 0; i < times.length * stations.length; i++) data.setFloat(i, value);
        writer.write(values, data);
        writer.close();
    }

    private static double minutes(int year, int month, int day, int hour) {
        return LocalDate.of(year, month, day).atStartOfDay().toEpochSecond(ZoneOffset.UTC) / 60.0 + hour * 60;
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
