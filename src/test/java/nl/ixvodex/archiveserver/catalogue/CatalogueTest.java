package nl.ixvodex.archiveserver.catalogue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.QualifierRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.archiveserver.ArchiveServerTestServer;
import nl.ixvodex.archiveserver.ElasticsearchRule;
import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.catalogue.indeces.ElasticSearchIndexUtil;
import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;
import nl.ixvodex.archiveserver.catalogue.indeces.ParameterIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.QualifierIndex;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.ElasticEmbeddedClient;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.TestArchive;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;
import nl.ixvodex.archiveserver.webservice.ProxyToElastic;
import nl.ixvodex.util.Period;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static nl.ixvodex.archiveserver.ElasticsearchRule.URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The catalogue against a real Elasticsearch, run once for the class from the unpacked example/elasticsearch through the program's
 * own ArchiveServerUtil and stopped at the end (also when a test fails). The webapp runs with the example config (port 9200).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogueTest {

    private static ArchiveServerTestServer server;

    @ClassRule
    public static final ElasticsearchRule ELASTICSEARCH = new ElasticsearchRule();

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("archive.example", new File("example").getAbsolutePath());
        server = new ArchiveServerTestServer(ArchiveServerTestServer.exampleConfig());
    }

    @AfterClass
    public static void closeServer() throws Exception {
        if (server != null) server.close();
    }

    @Test
    public void t1StartCreatesEveryIndexWithItsMapping() throws Exception {
        CatalogueIndeces indeces = ApplicationContextProvider.getContext().getCatalogueIndeces();
        List<MappingProvider> providers = new ArrayList<>(indeces.getMetaDataIndeces());
        providers.addAll(List.of(indeces.getLocationIndex(), indeces.getLocationAliasesIndex(), indeces.getParameterIndex(), indeces.getModuleInstancesIndex(),
                indeces.getAttributesIndex(), indeces.getMetaDataFileIndex(), indeces.getNetcdfStorageForecastAggregatedDataIndex(),
                indeces.getOpenArchiveAttributesIndex(), indeces.getNetcdfStorageSimulatedForecastingIndex()));
        for (MappingProvider provider : providers) {
            for (int i = 0; i < provider.getIndexName().length; i++) {
                String mapping = request("GET", "/" + provider.getIndexName()[i] + "/_mapping/" + provider.getTypeNames()[i], null);
                assertTrue(provider.getIndexName()[i] + ": " + mapping, mapping.contains("\"properties\""));
            }
        }

        indeces.getLocationIndex().addLocations(List.of(new LocationRecord("Station A-1", "A", 52f, 4f, "storage 1", 0L),
                new LocationRecord("Station B-1", "B", 52f, 4f, "storage 1", 0L)));
        indeces.getLocationIndex().flush();
        client().flushRequests();
        client().refresh();
        CatalogueQuery query = new CatalogueQuery();
        query.addTermFilter("locationId", "Station A-1");
        query.addTermFilter("externalNetcdfStorageId", "storage 1");
        Set<LocationRecord> found = client().getRecords(query, "search", "location", LocationRecord.class);
        assertEquals(1, found.size());
        assertEquals("A", found.iterator().next().getLocationName());
    }

    @Test
    public void t2CatalogueQueryTermFromAndPeriodFiltersSelectRecords() {
        insertObserved("a.nc", "area1", 100, 200);
        insertObserved("b.nc", "area1", 300, 400);
        insertObserved("c.nc", "area1", 500, 600);
        insertObserved("d.nc", "area2", 100, 600);

        assertEquals(Set.of("a.nc"), observed("area1", new Period(150, 250), null));
        assertEquals(Set.of("b.nc"), observed("area1", new Period(250, 450), null));
        assertEquals(Set.of("b.nc", "d.nc"), observed(null, new Period(320, 380), null));
        assertEquals(Set.of(), observed("area1", new Period(700, 800), null));
        assertEquals(Set.of("b.nc", "c.nc"), observed("area1", null, 300L));

        CatalogueQuery delete = new CatalogueQuery();
        delete.addTermFilter("areaId", "area1");
        delete.addPeriodFilter(new Period(450, 550), "startTime", "endTime");
        client().deleteRecords(delete, "search", "observedmetadata");
        client().refresh();
        assertEquals(Set.of("a.nc", "b.nc", "d.nc"), observed(null, null, null));
    }

    @Test
    public void t3GetCountCountsTheMetaDataRecords() {
        assertEquals(3, ApplicationContextProvider.getContext().getCatalogueIndeces().getCount());
    }

    @Test
    public void t4ProxyForwardsSearchAndRefusesDotDot() throws Exception {
        assertTrue(server.get("/elastic").contains("You Know, for Search"));
        String hits = post("/elastic/observedmetadata/_search", "{\"query\":{\"term\":{\"areaId\":\"area2\"}}}");
        assertTrue(hits, hits.contains("\"total\":1") && hits.contains("d.nc"));
        assertFalse(post("/elastic/observedmetadata/_mapping", "{}").contains("observedmetadata"));

        List<String> used = new ArrayList<>();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getMethod") ? "POST" : method.getName().equals("getPathInfo") ? "/observedmetadata/../_search" : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                (proxy, method, args) -> used.add(method.getName()) ? null : null);
        new ProxyToElastic().service(request, response);
        assertEquals(List.of(), used);
    }

    @Test
    public void t9StopCatalogueEndsTheProcess() throws Exception {
        assertNotEquals(-1, ArchiveServerUtil.getProcessId(URL));
        request("DELETE", "/_all", null); // leave no test records in the example catalogue
        ArchiveServerUtil.stopCatalogue(URL);
        assertEquals(-1, ArchiveServerUtil.getProcessId(URL));
    }

    private static ElasticEmbeddedClient client() {
        return ApplicationContextProvider.getContext().getClient();
    }

    private static void insertObserved(String file, String areaId, long start, long end) {
        client().insertRecord("observedmetadata", "search", new ObservedMetaDataRecord(0, areaId, List.of(), "source", "meta/" + file, file, start, end,
                List.of(), 0L, 10L, 0L));
        client().flushRequests();
        client().refresh();
    }

    private static Set<String> observed(String areaId, Period period, Long from) {
        CatalogueQuery query = new CatalogueQuery();
        if (areaId != null) query.addTermFilter("areaId", areaId);
        if (period != null) query.addPeriodFilter(period, "startTime", "endTime");
        if (from != null) query.addFromQuery("startTime", from);
        Set<ObservedMetaDataRecord> records = client().getRecords(query, "search", "observedmetadata", ObservedMetaDataRecord.class);
        return records.stream().map(ObservedMetaDataRecord::getRelativePathNetcdfFile).collect(Collectors.toCollection(TreeSet::new));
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

    @Test
    public void t5RetrieveAllRecordsKeepsToItsQueryAndNoScrollStaysOpen() throws Exception {
        CatalogueQuery query = new CatalogueQuery();
        query.addTermFilter("areaId", "area2");
        List<String> found = new ArrayList<>();
        client().retrieveAllRecords("observedmetadata", "search", records -> records.forEach(record -> found.add(((ObservedMetaDataRecord) record).getRelativePathNetcdfFile())),
                query, ObservedMetaDataRecord.class);
        assertEquals(List.of("d.nc"), found);

        ApplicationContextProvider.getContext().getCatalogueIndeces().calculateStatistics(count -> { });
        String stats = request("GET", "/_nodes/stats/indices/search", null);
        assertTrue(stats, stats.contains("\"open_contexts\":0"));
    }

    @Test
    public void t6GetAllRecordsAndDeleteRecordsReachPastTheFirstThousand() {
        for (int i = 0; i < 1100; i++) {
            client().insertRecord("observedmetadata", "search", new ObservedMetaDataRecord(0, "many", List.of(), "source", "meta/" + i, i + ".nc", 100, 200,
                    List.of(), 0L, 10L, 0L));
        }
        client().flushRequests();
        client().refresh();
        assertEquals(1103, client().getAllRecords("search", "observedmetadata").length);

        CatalogueQuery delete = new CatalogueQuery();
        delete.addTermFilter("areaId", "many");
        client().deleteRecords(delete, "search", "observedmetadata");
        client().refresh();
        assertEquals(Set.of("a.nc", "b.nc", "d.nc"), observed(null, null, null));
    }

    @Test
    public void t7FlushToAnUnreachableCatalogueFails() throws Exception {
        ElasticEmbeddedClient unreachable = new ElasticEmbeddedClient("http://localhost:9");
        try {
            unreachable.insertRecord("observedmetadata", "search", new ObservedMetaDataRecord(0, "area1", List.of(), "source", "meta/e.nc", "e.nc", 100, 200,
                    List.of(), 0L, 10L, 0L));
            assertThrows(RuntimeException.class, unreachable::flushRequests);
        } finally {
            unreachable.getClient().close();
        }
    }

    @Test
    public void t8aParametersAndQualifiersAddedDuringAFlushAreIndexedByTheNextFlush() throws Exception {
        Set<Object> started = new HashSet<>();
        List<Object> inserted = new ArrayList<>();
        Object[] indexes = new Object[2];
        EmbeddedClient embeddedClient = (EmbeddedClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EmbeddedClient.class}, (proxy, method, args) -> {
            if (method.getName().equals("getRecords") && started.add(args[2])) {
                for (int i = 0; i < 200; i++) {
                    if (args[2].equals(ParameterIndex.INDEX)) ((ParameterIndex) indexes[0]).addParameters(List.of(new ParameterRecord("P" + i, "m", "level", 0L)));
                    else ((QualifierIndex) indexes[1]).addQualifier(List.of(new TimeSeriesRecord("L", "L", "P", "P", "M", "T", "Q" + i, "none", "none", 0)));
                }
            }
            if (method.getName().equals("insertRecord")) inserted.add(args[2]);
            return method.getName().equals("getRecords") ? Set.of() : null;
        });
        ParameterIndex parameterIndex = new ParameterIndex(embeddedClient);
        Constructor<QualifierIndex> constructor = QualifierIndex.class.getDeclaredConstructor(EmbeddedClient.class);
        constructor.setAccessible(true);
        QualifierIndex qualifierIndex = constructor.newInstance(embeddedClient);
        indexes[0] = parameterIndex;
        indexes[1] = qualifierIndex;
        parameterIndex.addParameters(List.of(new ParameterRecord("H", "m", "level", 0L)));
        qualifierIndex.addQualifier(List.of(new TimeSeriesRecord("L", "L", "P", "P", "M", "T", "max", "none", "none", 0)));
        for (int flush = 0; flush < 2; flush++) {
            parameterIndex.flush();
            qualifierIndex.flush();
        }
        assertEquals(201, inserted.stream().filter(record -> record instanceof ParameterRecord).count());
        assertEquals(201, inserted.stream().filter(record -> record instanceof QualifierRecord).count());
    }

    @Test
    public void t8bSetsOfSeveralLocationsEachGiveATimeSeriesPerLocation() throws Exception {
        File file = File.createTempFile("sets", ".nc");
        file.deleteOnExit();
        TestArchive.netcdf(file, "H", "external historical", null);
        NetcdfFileWriter writer = NetcdfFileWriter.openExisting(file.getPath());
        writer.setRedefineMode(true);
        String set = "<timeSeriesSet><moduleInstanceId>%s</moduleInstanceId><valueType>scalar</valueType><parameterId>H</parameterId>"
                + "<locationId>loc1</locationId><locationId>loc2</locationId><timeSeriesType>external historical</timeSeriesType><timeStep unit='hour'/></timeSeriesSet>";
        writer.addVariableAttribute(writer.findVariable("H"), new Attribute("timeSeriesSets", "<timeSeriesSets xmlns='http://www.ixvodex.nl/fews'>"
                + String.format(set, "ImportA") + String.format(set, "ImportB") + "</timeSeriesSets>"));
        writer.setRedefineMode(false);
        writer.close();
        try (NetcdfFile dataSet = NetcdfFile.open(file.getPath())) {
            assertEquals(4, ElasticSearchIndexUtil.createTimeSeries(dataSet, null, false).getObject0().size());
        }
    }
}
