package nl.ixvodex.archiveserver.healthchecker;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.archive.util.metadata.ArchiveMetaDataReader;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archiveserver.ArchiveServerTestServer;
import nl.ixvodex.archiveserver.ElasticsearchRule;
import nl.ixvodex.archiveserver.schedule.tasks.TestArchive;
import nl.ixvodex.archiveserver.system.ApplicationContext;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.fews.castor.archive.ExternalForecastMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;
import nl.ixvodex.util.TimeZoneUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The two health checks as the status screen runs them (HealthCheckComponent.analyze/repair on the runner the start creates), on a
 * small archive with a webapp started on its config and a real Elasticsearch started once for the class.
 */
public class HealthChecksTest {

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
    public void missingSourceIdIsFoundForAFileNameTheCatalogueKnowsAndRepaired() throws Exception {
        File known = TestArchive.observed(TestArchive.dataSetFolder(data, DAY, "areaA", "observed"), "areaA", "");
        File missing = TestArchive.observed(TestArchive.dataSetFolder(data, DAY, "areaB", "observed"), "areaB", "");
        replace(missing, "<sourceId>src1</sourceId>", "");
        File unknown = TestArchive.observed(TestArchive.dataSetFolder(data, DAY, "areaC", "observed"), "areaC", "");
        replace(unknown, "<sourceId>src1</sourceId>", "");
        replace(unknown, "data.nc", "other.nc");
        assertTrue(new File(unknown.getParentFile(), "data.nc").renameTo(new File(unknown.getParentFile(), "other.nc")));
        context().getArchiveServerConfig().getCacheFolder().mkdirs();
        MetaData metaData = ArchiveMetaDataReader.readMetaData(known, "netcdfMetaData.xsd");
        context().getCatalogueIndeces().getMetaDataIndex(metaData).insertRecord(metaData);
        context().getClient().flushRequests();
        context().getClient().refresh();
        HealthCheckComponent check = check(0);

        run(check::analyze, check, "task finished, 1 problems detected");
        assertEquals(List.of(new File(missing.getParentFile(), "data.nc").getAbsolutePath() + ",src1"), results(check));

        run(check::repair, check, "repair finished");
        assertTrue(ArchiveMetadataUtil.verifySchema(missing, "netcdfMetaData.xsd"));
        assertEquals("src1", observedEntry(missing).getSourceId());
        assertNull(observedEntry(backup("ObservedMetaDataSourceIdHealthCheck", missing)).getSourceId());
        assertNull(observedEntry(unknown).getSourceId());
        run(check::analyze, check, "task finished, 0 problems detected");
        assertTrue(check.isDisableDownloadButton());
    }

    @Test
    public void orphanScalarNetcdfFileOfAnExternalForecastIsFoundAndAddedToItsMetaData() throws Exception {
        File folder = TestArchive.dataSetFolder(data, DAY, "areaE", "externalForecast");
        TestArchive.netcdf(new File(folder, "f1.nc"), "H.fc", "external forecasting", 26_310_540d);
        TestArchive.netcdf(new File(folder, "f2.nc"), "H.fc", "external forecasting", 26_310_540d);
        ensembleNetcdf(new File(folder, "f3.nc"));
        File metaDataFile = TestArchive.write(new File(folder, "metaData.xml"), "<externalForecastMetaData " + TestArchive.NS + "externalForecastMetaData.xsd'>"
                + "<netcdf><relativeFilePath>f1.nc</relativeFilePath><valueType>scalar</valueType><timeSeriesType>externalForecast</timeSeriesType>"
                + "<areaId>areaE</areaId><sourceId>src1</sourceId><externalForecastTime " + TestArchive.TIME + "/><creationTime " + TestArchive.TIME + "/>"
                + "<startTime " + TestArchive.TIME + "/><endTime " + TestArchive.TIME + "/></netcdf></externalForecastMetaData>");
        HealthCheckComponent check = check(1);

        run(check::analyze, check, "task finished, 1 problems detected");
        assertEquals(List.of(new File(folder, "f2.nc").getAbsolutePath()), results(check));

        run(check::repair, check, "repair finished");
        assertTrue(ArchiveMetadataUtil.verifySchema(metaDataFile, "externalForecastMetaData.xsd"));
        ExternalForecastMetaDataComplexType repaired = (ExternalForecastMetaDataComplexType) ArchiveCastorUtils.unmarshal(metaDataFile, ExternalForecastMetaDataComplexType.class);
        assertEquals(2, repaired.getNetcdfCount());
        ExternalForecastNetcdfComplexType added = repaired.getNetcdf(1);
        assertEquals("f2.nc", added.getRelativeFilePath());
        assertEquals("src1", added.getSourceId());
        assertEquals("H.fc", added.getHeader(0).getParameterId());
        assertEquals(2, added.getHeader(0).getLocationIdCount());
        assertEquals(26_310_540L * 60_000L, ArchiveCastorUtils.getDateTime(added.getExternalForecastTime().getDate(), added.getExternalForecastTime().getTime(), TimeZoneUtils.GMT));
        assertEquals(26_310_660L * 60_000L, ArchiveCastorUtils.getDateTime(added.getEndTime().getDate(), added.getEndTime().getTime(), TimeZoneUtils.GMT));
        assertEquals(1, ((ExternalForecastMetaDataComplexType) ArchiveCastorUtils.unmarshal(backup("OrphanNetcdfFilesHealthCheck", metaDataFile),
                ExternalForecastMetaDataComplexType.class)).getNetcdfCount());
        run(check::analyze, check, "task finished, 0 problems detected");
    }

    private static ApplicationContext context() {
        return ApplicationContextProvider.getContext();
    }

    /** The check of the runner that the start created, as the status screen lists it. */
    private static HealthCheckComponent check(int index) {
        return context().getHealthChecker().getChecks().get(index);
    }

    /** Starts the job as the screen's button does and waits until the runner thread has finished it with the given status. */
    private static void run(Runnable job, HealthCheckComponent check, String status) throws InterruptedException {
        job.run();
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (status.equals(check.getStatus()) && !context().getHealthChecker().isRunning()) return;
        }
        fail("status " + check.getStatus() + " instead of " + status);
    }

    /** The results file as the screen's download button fetches it. */
    private static List<String> results(HealthCheckComponent check) throws Exception {
        assertFalse(check.isDisableRepairButton());
        try (InputStream in = check.getFile().getStream()) {
            return List.of(ArchiveServerTestServer.readText(in).split("\n"));
        }
    }

    /** The backup copy of the metaData.xml that the repair of the check made in the health check folder. */
    private static File backup(String checkId, File metaDataFile) {
        File[] folders = context().getArchiveServerConfig().getHealthCheckFolder().listFiles((dir, name) -> name.startsWith(checkId + "-"));
        assertEquals(1, folders.length);
        return new File(folders[0], data.toPath().relativize(metaDataFile.toPath()).toString());
    }

    private static ObservedNetcdfComplexType observedEntry(File metaDataFile) throws Exception {
        return ((NetcdfMetaDataComplexType) ArchiveCastorUtils.unmarshal(metaDataFile, NetcdfMetaDataComplexType.class)).getNetcdf(0);
    }

    private static void replace(File file, String text, String replacement) throws Exception {
        TestArchive.write(file, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(text, replacement));
    }

    /** An ensemble file: H.fc on (time, realization, stations), which the orphan check leaves alone. */
    private static void ensembleNetcdf(File file) throws Exception {
        NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
        writer.addDimension(null, "time", 1);
        writer.addDimension(null, "realization", 2);
        writer.addDimension(null, "stations", 1);
        writer.addDimension(null, "char_leng_id", 8);
        writer.addVariableAttribute(writer.addVariable(null, "time", DataType.DOUBLE, "time"), new Attribute("standard_name", "time"));
        writer.addVariableAttribute(writer.addVariable(null, "station_id", DataType.CHAR, "stations char_leng_id"), new Attribute("cf_role", "timeseries_id"));
        writer.addVariable(null, "H.fc", DataType.FLOAT, "time realization stations");
        writer.create();
        writer.close();
    }
}
