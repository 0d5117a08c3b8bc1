package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageSimulatedForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationAliasRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ModuleInstanceRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord;
import nl.ixvodex.archiveserver.ElasticsearchRule;
import nl.ixvodex.archiveserver.catalogue.indeces.LocationAliasesIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.LocationIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;
import nl.ixvodex.archiveserver.catalogue.indeces.ModuleInstancesIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.NetcdfStorageAttributesIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.ParameterIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageExternalForecastIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageForecastAggregatedDataIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageObservedIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageSimulatedForecastingIndex;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.ElasticEmbeddedClient;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorages;
import nl.ixvodex.archiveserver.config.ExternalStorageFactory;
import nl.ixvodex.util.Box;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The external NetCDF storage tasks against a real Elasticsearch (started once for the class from example/elasticsearch, stopped at the
 * end), with small CF NetCDF-3 files written here; the THREDDS storage is a folder of catalog.xml and .nc files served by Jetty.
 */
public class ExternalNetcdfStorageHarvesterTaskTest {

    static final long T0 = 1577836800000L; // 2020-01-01 00:00 GMT
    static ElasticEmbeddedClient client;

    @ClassRule
    public static final ElasticsearchRule ELASTICSEARCH = new ElasticsearchRule();

    @BeforeClass
    public static void createClient() {
        client = new ElasticEmbeddedClient(ElasticsearchRule.URL);
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void before() throws Exception {
        emptyCatalogue();
    }

    static void emptyCatalogue() throws Exception {
        ElasticsearchRule.deleteAllIndices();
        client.createMappings(new ArrayList<>(List.of(new NetcdfStorageExternalForecastIndex(client), new NetcdfStorageObservedIndex(client),
                new NetcdfStorageSimulatedForecastingIndex(client), new LocationIndex(client), new LocationAliasesIndex(client), new ParameterIndex(client),
                new ModuleInstancesIndex(client), new NetcdfStorageAttributesIndex(client), new NetcdfStorageForecastAggregatedDataIndex(client))));
    }

    @Test
    public void folderStorageIndexedThenChangedFileReindexedAndDeletedFileRemoved() throws Exception {
        File data = temp.newFolder("data");
        File simulated = temp.newFolder("simulated");
        writeNetcdf(new File(data, "2020/a.nc"), Map.of("model_name", "m1", "module", "ImportA", "history", "x"), Map.of(), "Q");
        writeNetcdf(new File(data, "b.nc"), Map.of("model_name", "m2"), Map.of(), "Q", "H");
        writeNetcdf(new File(data, "skip_c.nc"), Map.of(), Map.of(), "Q");
        writeNetcdf(new File(simulated, "run.nc"), Map.of("task_run_id", "run1"), Map.of("task_run_id", "run2"), "Q");
        ExternalNetcdfStorageHarvesterTask task = harvesterTask(storages(temp.newFolder(), folderStorage("folder", data, 10)
                + "<simulatedForecastingNetcdfStorage id='simulated'><dataFolder>" + simulated + "</dataFolder></simulatedForecastingNetcdfStorage>"));

        assertTrue(task.runTask());
        task.endTask("task finished");

        List<NetcdfStorageMetaDataRecord> records = records(NetcdfStorageObservedIndex.INDEX, "folder", NetcdfStorageObservedMetaDataRecord.class);
        assertEquals(Set.of("2020/a.nc Q", "b.nc H", "b.nc Q"), fileAndParameter(records));
        NetcdfStorageMetaDataRecord a = records.stream().filter(r -> r.getRelativePathNetcdfFile().equals("2020/a.nc")).findFirst().get();
        assertEquals(List.of("A", "B"), a.getLocationIds());
        assertEquals("ImportA", a.getModuleInstanceId());
        assertEquals(T0, a.getStartTime());
        assertEquals(T0 + 2 * 3600000L, a.getEndTime());
        assertEquals(3600000L, a.getTimeStep());
        assertEquals(-999f, a.getMissingValue(), 0f);
        assertEquals(Set.of("model=m1", "module=ImportA"), a.getAttributes().stream().map(att -> att.getKey() + "=" + att.getValue()).collect(Collectors.toSet()));
        assertEquals(Set.of("A", "B"), ids(LocationIndex.INDEX, LocationRecord.class, LocationRecord::getLocationId));
        assertEquals(Set.of("H", "Q"), ids(ParameterIndex.INDEX, ParameterRecord.class, ParameterRecord::getParameterId));
        assertEquals(Set.of("A=alias-A", "B=alias-B"), ids(LocationAliasesIndex.INDEX, LocationAliasRecord.class, r -> r.getLocationId() + "=" + r.getAlias()));
        assertEquals(Set.of("ImportA", "none"), ids(ModuleInstancesIndex.INDEX, ModuleInstanceRecord.class, ModuleInstanceRecord::getModuleInstanceId));
        assertEquals(Set.of("run.nc run1", "run.nc run2"), ids(NetcdfStorageSimulatedForecastingIndex.INDEX, NetcdfStorageSimulatedForecastMetaDataRecord.class,
                r -> r.getRelativePathNetcdfFile() + " " + r.getTaskRunId()));

        writeNetcdf(new File(data, "2020/a.nc"), Map.of("model_name", "m1"), Map.of(), "Q", "WL");
        assertTrue(new File(data, "b.nc").delete());
        assertTrue(task.runTask());
        task.endTask("task finished");

        assertEquals(Set.of("2020/a.nc Q", "2020/a.nc WL"), fileAndParameter(records(NetcdfStorageObservedIndex.INDEX, "folder", NetcdfStorageObservedMetaDataRecord.class)));
        assertTrue(task.getCurrentStatus(), task.getCurrentStatus().contains("Total of deleted files 2"));
    }

    @Test
    public void threddsStorageHarvestedThroughNestedCatalogueReferences() throws Exception {
        File root = temp.newFolder("thredds-root");
        File catalogue = new File(root, "thredds/catalog/ext");
        writeCatalogue(new File(catalogue, "catalog.xml"), "<dataset name='top.nc' urlPath='ext/top.nc'/><catalogRef xlink:href='2020/catalog.xml' xlink:title='2020'/>"
                + "<catalogRef xlink:href='/thredds/catalog/ext/2021/catalog.xml' xlink:title='2021'/>");
        writeCatalogue(new File(catalogue, "2020/catalog.xml"), "<dataset name='x.nc' urlPath='ext/2020/x.nc'/><dataset name='x.txt' urlPath='ext/2020/x.txt'/>");
        writeCatalogue(new File(catalogue, "2021/catalog.xml"), "<catalogRef xlink:href='./deeper/catalog.xml' xlink:title='deeper'/>");
        writeCatalogue(new File(catalogue, "2021/deeper/catalog.xml"), "<dataset name='y.nc' urlPath='ext/2021/deeper/y.nc'/>");
        File files = new File(root, "thredds/fileServer/ext");
        writeNetcdf(new File(files, "top.nc"), Map.of(), Map.of(), "Q");
        writeNetcdf(new File(files, "2020/x.nc"), Map.of(), Map.of(), "H");
        writeNetcdf(new File(files, "2021/deeper/y.nc"), Map.of(), Map.of(), "WL");

        Server server = new Server(0);
        ResourceHandler resourceHandler = new ResourceHandler();
        resourceHandler.setResourceBase(root.getAbsolutePath());
        server.setHandler(resourceHandler);
        server.start();
        try {
            String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/thredds/";
            ExternalNetcdfStorageHarvesterTask task = harvesterTask(storages(temp.newFolder(), "<externalCFCompliantNetCDFStorage id='thredds'><threddsCatalogueGroup><thredsCatalogueURL>"
                    + base + "catalog/ext/catalog.xml</thredsCatalogueURL><threddsFileServerURL>" + base + "fileServer/ext</threddsFileServerURL></threddsCatalogueGroup>"
                    + "<timeSeriesType>externalForecast</timeSeriesType><maxAllowedUniqueAttributeValues>10</maxAllowedUniqueAttributeValues><attributeMapping/>"
                    + "</externalCFCompliantNetCDFStorage>"));

            assertTrue(task.runTask());

            List<NetcdfStorageMetaDataRecord> records = records(NetcdfStorageExternalForecastIndex.INDEX, "thredds", NetcdfStorageForecastMetaDataRecord.class);
            assertEquals(Set.of("top.nc Q", "2020/x.nc H", "2021/deeper/y.nc WL"), fileAndParameter(records));
            assertEquals(T0, ((NetcdfStorageForecastMetaDataRecord) records.get(0)).getForecastTime());
            assertEquals(new File(files, "top.nc").length(), records.stream().filter(r -> r.getParameterId().equals("Q")).findFirst().get().getFileSize());
        } finally {
            server.stop();
        }
    }

    static String folderStorage(String id, File dataFolder, int maxAllowedUniqueAttributeValues) {
        return "<externalCFCompliantNetCDFStorage id='" + id + "'><dataFolder>" + dataFolder + "</dataFolder>"
                + "<fileNameFilter><not><anyValid><fileContains contains='skip'/></anyValid></not></fileNameFilter><timeSeriesType>observed</timeSeriesType>"
                + "<maxAllowedUniqueAttributeValues>" + maxAllowedUniqueAttributeValues + "</maxAllowedUniqueAttributeValues>"
                + "<attributeMapping><moduleInstanceId>module</moduleInstanceId></attributeMapping><attribute id='model' name='model_name'/>"
                + "<alwaysIncludedAttributeId>run</alwaysIncludedAttributeId><alwaysExcludedAttributeId>history</alwaysExcludedAttributeId>"
                + "<locationAliases><ncVariable>station_alias</ncVariable><locationGroupIdentifier>group</locationGroupIdentifier></locationAliases>"
                + "</externalCFCompliantNetCDFStorage>";
    }

    /** The storages of an ExternalStorages.xml with the given content, read as the program reads its config folder. */
    static ExternalNetcdfStorages storages(File configFolder, String content) throws Exception {
        Files.write(new File(configFolder, "ExternalStorages.xml").toPath(), ("<externalStorage xmlns='http://www.ixvodex.nl/fews/archive'>" + content
                + "</externalStorage>").getBytes(StandardCharsets.UTF_8));
        Box<nl.ixvodex.archiveserver.config.ExternalStorages, Boolean> storages = ExternalStorageFactory.readFromConfigFolder(configFolder);
        assertEquals(false, storages.getObject1());
        return storages.getObject0().getExternalNetcdfStorages();
    }

    static ExternalNetcdfStorageHarvesterTask harvesterTask(ExternalNetcdfStorages storages) {
        return new ExternalNetcdfStorageHarvesterTask(new NetcdfStorageExternalForecastIndex(client), new NetcdfStorageObservedIndex(client),
                new NetcdfStorageSimulatedForecastingIndex(client), storages, client, new LocationIndex(client), new LocationAliasesIndex(client),
                new ParameterIndex(client), new ModuleInstancesIndex(client));
    }

    static List<NetcdfStorageMetaDataRecord> records(String index, String storageId, Class<?> clazz) {
        CatalogueQuery query = new CatalogueQuery();
        query.addTermFilter("externalStorageId", storageId);
        return new ArrayList<>(client.<NetcdfStorageMetaDataRecord>getRecords(query, "search", index, clazz));
    }

    static <T> Set<String> ids(String index, Class<T> clazz, java.util.function.Function<T, String> id) {
        return client.<T>getRecords(new CatalogueQuery(), "search", index, clazz).stream().map(id).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> fileAndParameter(List<NetcdfStorageMetaDataRecord> records) {
        return records.stream().map(r -> r.getRelativePathNetcdfFile() + " " + r.getParameterId()).collect(Collectors.toSet());
    }

    private static void writeCatalogue(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<catalog xmlns='http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0' xmlns:xlink='http://www.w3.org/1999/xlink'>"
                + "<service name='all' serviceType='Compound' base=''/><dataset name='ext'>" + content + "</dataset></catalog>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A FEWS-like CF NetCDF-3 file: stations A and B (station_id, lat, lon, station_alias), three hourly times from T0, analysis_time T0,
     * one float variable (time, stations) per parameter with _FillValue -999 and the given variable attributes.
     */
    static void writeNetcdf(File file, Map<String, String> globalAttributes, Map<String, String> variableAttributes, String... parameters) throws Exception {
        file.getParentFile().mkdirs();
        NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getAbsolutePath());
        writer.addDimension(null, "time", 3);
        writer.addDimension(null, "stations", 2);
        writer.addDimension(null, "char_leng_id", 8);
        Variable time = writer.addVariable(null, "time", DataType.DOUBLE, "time");
        Variable analysisTime = writer.addVariable(null, "analysis_time", DataType.DOUBLE, "");
        for (Variable variable : List.of(time, analysisTime)) {
            writer.addVariableAttribute(variable, new Attribute("units", "minutes since 1970-01-01 00:00:00.0 +0000"));
            writer.addVariableAttribute(variable, new Attribute("standard_name", "time"));
        }
        Variable stationId = writer.addVariable(null, "station_id", DataType.CHAR, "stations char_leng_id");
        writer.addVariableAttribute(stationId, new Attribute("cf_role", "timeseries_id"));
        Variable alias = writer.addVariable(null, "station_alias", DataType.CHAR, "stations char_leng_id");
        Variable lat = writer.addVariable(null, "lat", DataType.DOUBLE, "stations");
        writer.addVariableAttribute(lat, new Attribute("standard_name", "latitude"));
        List<Variable> dataVariables = new ArrayList<>();
        for (String parameter : parameters) {
            Variable variable = writer.addVariable(null, parameter, DataType.FLOAT, "time stations");
            writer.addVariableAttribute(variable, new Attribute("_FillValue", -999f));
            writer.addVariableAttribute(variable, new Attribute("units", "m"));
            variableAttributes.forEach((name, value) -> writer.addVariableAttribute(variable, new Attribute(name, value)));
            dataVariables.add(variable);
        }
        globalAttributes.forEach((name, value) -> writer.addGroupAttribute(null, new Attribute(name, value)));
        writer.create();
        double minutes = T0 / 60000d;
        writer.write(time, Array.factory(new double[]{minutes, minutes + 60, minutes + 120}));
        writer.write(analysisTime, Array.factory(DataType.DOUBLE, new int[0], new double[]{minutes}));
        ArrayChar.D2 ids = new ArrayChar.D2(2, 8);
        ArrayChar.D2 aliases = new ArrayChar.D2(2, 8);
        for (int i = 0; i < 2; i++) {
            ids.setString(i, i == 0 ? "A" : "B");
            aliases.setString(i, i == 0 ? "alias-A" : "alias-B");
        }
        writer.write(stationId, ids);
        writer.write(alias, aliases);
        writer.write(lat, Array.factory(new double[]{52, 53}));
        for (Variable variable : dataVariables) writer.write(variable, Array.factory(DataType.FLOAT, new int[]{3, 2}, new float[]{1, 2, 3, 4, 5, 6}));
        writer.close();
    }

    @Test
    public void simulatedStorageHarvestKeepsToItsDataFolderFilterAndLeavesNoPoolThreadsBehind() throws Exception {
        File simulated = temp.newFolder("simulated");
        writeNetcdf(new File(simulated, "top.nc"), Map.of("task_run_id", "run0"), Map.of(), "Q");
        writeNetcdf(new File(simulated, "current/a.nc"), Map.of("task_run_id", "run1"), Map.of(), "Q");
        writeNetcdf(new File(simulated, "old/b.nc"), Map.of("task_run_id", "run2"), Map.of(), "Q");
        ExternalNetcdfStorageHarvesterTask task = harvesterTask(storages(temp.newFolder(), "<simulatedForecastingNetcdfStorage id='simulated'><dataFolder>" + simulated
                + "</dataFolder><dataFolderFilter><anyValid><dataFolderContains contains='/current/'/></anyValid></dataFolderFilter></simulatedForecastingNetcdfStorage>"));
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        assertTrue(task.runTask());
        assertTrue(task.runTask());

        assertEquals(Set.of("current/a.nc run1", "top.nc run0"), ids(NetcdfStorageSimulatedForecastingIndex.INDEX, NetcdfStorageSimulatedForecastMetaDataRecord.class,
                r -> r.getRelativePathNetcdfFile() + " " + r.getTaskRunId()));
        Set<Thread> left = new java.util.HashSet<>();
        for (int i = 0; i < 50; i++) {
            left = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).collect(Collectors.toSet());
            if (left.isEmpty()) break;
            Thread.sleep(100);
        }
        assertEquals(Set.of(), left);
    }
}
