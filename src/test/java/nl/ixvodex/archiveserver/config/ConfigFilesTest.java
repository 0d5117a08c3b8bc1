package nl.ixvodex.archiveserver.config;

import java.io.File;
import java.nio.file.Files;

import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.util.Box;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigFilesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void exampleExternalStoragesAreReadAndAFileNameFilterExcludesAFile() throws Exception {
        File example = temp.newFolder("example");
        System.setProperty("archive.example", example.getAbsolutePath());
        Box<ExternalStorages, Boolean> read = ExternalStorageFactory.readFromConfigFolder(new File("example/config"));
        assertFalse(read.getObject1());
        ExternalNetcdfStorages storages = read.getObject0().getExternalNetcdfStorages();
        assertEquals(1, storages.externalStoragesCount());
        ExternalNetcdfStorage storage = storages.getExternalNetcdfForecastStorage("netcdfstorage");
        assertEquals(new File(example, "netcdfstorage"), storage.getDataFolder());
        assertTrue(storage.fileBelongsToStorage(new File("waterlevel_old.nc")));

        String text = Files.readString(new File("example/config/ExternalStorages.xml").toPath()).replace("</dataFolder>",
                "</dataFolder><fileNameFilter><not><anyValid><fileContains contains=\"_old\"/></anyValid></not></fileNameFilter>");
        File configFolder = temp.newFolder("config");
        File configFile = new File(configFolder, "ExternalStorages.xml");
        Files.writeString(configFile.toPath(), text);
        assertTrue(ArchiveMetadataUtil.verifySchema(configFile, "externalStorage.xsd"));
        storage = ExternalStorageFactory.readFromConfigFolder(configFolder).getObject0().getExternalNetcdfStorages().getExternalNetcdfForecastStorage(0);
        assertFalse(storage.fileBelongsToStorage(new File("waterlevel_old.nc")));
        assertTrue(storage.fileBelongsToStorage(new File("waterlevel.nc")));
    }

    @Test
    public void scheduleThatBreaksItsSchemaIsRefused() throws Exception {
        File example = new File("example/config/ArchiveTasksSchedule.xml");
        assertTrue(ArchiveMetadataUtil.verifySchema(example, "archiveTasksSchedule.xsd"));
        assertFalse(ArchiveMetadataUtil.verifySchema(example, "areas.xsd"));

        File broken = temp.newFile("ArchiveTasksSchedule.xml");
        Files.writeString(broken.toPath(), Files.readString(example.toPath()).replace("<startTime>00:00:00</startTime>", "<startTime>midnight</startTime>"));
        assertFalse(ArchiveMetadataUtil.verifySchema(broken, "archiveTasksSchedule.xsd"));
    }

    @Test
    public void simulatedForecastingStorageFolderTagIsResolvedAndTheOlderBaseUrlArchiveDataIsAccepted() throws Exception {
        File example = temp.newFolder("example");
        System.setProperty("archive.example", example.getAbsolutePath());
        String text = Files.readString(new File("example/config/ExternalStorages.xml").toPath()).replace("</externalStorage>",
                "<simulatedForecastingNetcdfStorage id=\"simulated\"><dataFolder>$archive.example$/simulated</dataFolder></simulatedForecastingNetcdfStorage></externalStorage>");
        File configFolder = temp.newFolder("config");
        File configFile = new File(configFolder, "ExternalStorages.xml");
        Files.writeString(configFile.toPath(), text);
        assertTrue(ArchiveMetadataUtil.verifySchema(configFile, "externalStorage.xsd"));
        ExternalNetcdfStorages storages = ExternalStorageFactory.readFromConfigFolder(configFolder).getObject0().getExternalNetcdfStorages();
        assertEquals(new File(example, "simulated"), storages.getSimulatedNetcdfStorage(0).getDataFolder());

        File config = new File(configFolder, "archiveServerConfig.xml");
        Files.writeString(config.toPath(), Files.readString(new File("example/archiveServerConfig.xml").toPath()).replace("baseUrlArchiveRootFolder", "baseUrlArchiveData"));
        ArchiveServerConfig archiveServerConfig = new ArchiveServerConfig(config);
        assertTrue(archiveServerConfig.isValid());
        assertEquals(new File(example, "data"), archiveServerConfig.getArchiveDataFolder());
    }
}
