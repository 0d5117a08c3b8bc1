package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.ArchiveMetaDataReader;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaData;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaData;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MetaDataUpdaterTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void oldVersionFilesAreRewrittenByTheirNetcdfAndCurrentOnesLeftAlone() throws Exception {
        ArchiveServerConfig config = new ArchiveServerConfig(TestArchive.config(temp.getRoot()));
        LocalDate day = LocalDate.of(2020, 1, 5);
        File oldObserved = TestArchive.observed(TestArchive.dataSetFolder(config.getArchiveDataFolder(), day, "areaA", "observed"), "areaA", "");
        File oldForecast = TestArchive.observed(TestArchive.dataSetFolder(config.getArchiveDataFolder(), day, "areaA", "forecast"), "areaA", "");
        TestArchive.netcdf(new File(oldForecast.getParentFile(), "data.nc"), "H.obs", "external forecasting", 26_310_000.0);
        File current = TestArchive.observed(TestArchive.dataSetFolder(config.getArchiveDataFolder(), day, "areaB", "observed"), "areaB", " version='0'");
        byte[] oldObservedText = Files.readAllBytes(oldObserved.toPath());
        byte[] currentText = Files.readAllBytes(current.toPath());

        assertTrue(new ArchiveMetaDataUpdaterTask(config).runTask());

        assertArrayEquals(oldObservedText, Files.readAllBytes(new File(oldObserved.getParentFile(), "old_metaData.xml").toPath()));
        ObservedMetaData observed = (ObservedMetaData) read(oldObserved);
        assertEquals("areaA", observed.getAreaId());
        assertTrue(new String(Files.readAllBytes(oldObserved.toPath())).contains("version=\"0\""));

        ExternalForecastMetaData forecast = (ExternalForecastMetaData) read(oldForecast);
        assertEquals(26_310_000L * 60_000, forecast.getNetcdf(0).getExternalForecastTime());
        assertTrue(new File(oldForecast.getParentFile(), "old_metaData.xml").exists());

        assertArrayEquals(currentText, Files.readAllBytes(current.toPath()));
        assertFalse(new File(current.getParentFile(), "old_metaData.xml").exists());
    }

    /** Read as the harvester reads it: the rewritten file must pass its schema. */
    private static Object read(File metaDataFile) throws Exception {
        return ArchiveMetaDataReader.readMetaData(metaDataFile, ArchiveUtil.getSchemaName(metaDataFile));
    }
}
