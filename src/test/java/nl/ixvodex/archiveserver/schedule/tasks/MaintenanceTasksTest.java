package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import nl.ixvodex.archiveserver.ArchiveServerTestServer;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;
import nl.ixvodex.fews.castor.archive.CustomArchiveTasksComplexType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MaintenanceTasksTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File observedDataSet(File dataFolder, LocalDate date) throws Exception {
        File folder = new File(dataFolder, String.format("%d/%02d/area/%d/observed", date.getYear(), date.getMonthValue(), date.getDayOfMonth()));
        write(new File(folder, "metaData.xml"), "<netcdfMetaData xmlns='http://www.ixvodex.nl/fews/archive' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:schemaLocation='http://www.ixvodex.nl/fews/archive http://fews.ixvodex.nl/schemas//version1.0/archive-schemas/netcdfMetaData.xsd'/>");
        write(new File(folder, "data.nc"), "nc");
        return folder;
    }

    @Test
    public void fileSweeperMovesPendingFilesOntoTheirOriginals() throws Exception {
        File folder = temp.newFolder("data", "2020", "01", "area", "1");
        File original = write(new File(folder, "metaData.xml"), "old");
        write(new File(folder, "metaData.xml.tmp"), "new");
        File other = write(new File(folder, "data.nc"), "data");

        assertTrue(new FileSweeperTask(temp.getRoot()).runTask());

        assertEquals("new", read(original));
        assertFalse(new File(folder, "metaData.xml.tmp").exists());
        assertEquals("data", read(other));
    }

    @Test
    public void dataManagementToolListsExpiredDataSetsAndRemoveDataMovesThemToTheBackupFolder() throws Exception {
        System.setProperty("archive.example", temp.getRoot().getAbsolutePath());
        ArchiveServerConfig config = new ArchiveServerConfig(ArchiveServerTestServer.exampleConfig());
        File configFile = new File(config.getConfigFolder(), "DataManagementTool.xml");
        Files.copy(new File("example/config/DataManagementTool.xml").toPath(), write(configFile, "").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        DataManagementToolConfig dataManagementToolConfig = new DataManagementToolConfig();
        dataManagementToolConfig.init(configFile);
        File oldDataSet = observedDataSet(config.getArchiveDataFolder(), LocalDate.of(2015, 3, 1));
        File newDataSet = observedDataSet(config.getArchiveDataFolder(), LocalDate.now().minusDays(1));

        assertTrue(new DataManagementToolTask(dataManagementToolConfig, config).runTask());
        List<String> lines = Files.readAllLines(dataManagementToolConfig.getOutputFile().toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.contains("observed," + new File(oldDataSet, "data.nc").getAbsolutePath() + ",area,2015-03-01"));

        assertTrue(new RemoveDataFromArchiveTask(config, dataManagementToolConfig).runTask());
        assertFalse(new File(config.getArchiveDataFolder(), "2015").exists());
        assertEquals("nc", read(new File(dataManagementToolConfig.getBackupFolder(), "2015/03/area/1/observed/data.nc")));
        assertTrue(new File(newDataSet, "metaData.xml").exists());
    }

    @Test
    public void customTaskRunsItsExecutableAndWaitsForIt() throws Exception {
        File output = new File(temp.getRoot(), "done.txt");
        File script = write(new File(temp.getRoot(), "task.sh"), "#!/bin/sh\nsleep 1\necho done > " + output.getAbsolutePath() + "\n");
        script.setExecutable(true);
        CustomArchiveTasksComplexType complexType = new CustomArchiveTasksComplexType();
        complexType.setArchiveTaskId("custom");
        complexType.setExecutableFile(script.getAbsolutePath());

        assertTrue(new CustomArchiveTask(complexType).runTask());
        assertEquals("done\n", read(output));
    }

    @Test
    public void customTaskWhoseExecutableFailsIsReportedAsFailed() throws Exception {
        File script = write(new File(temp.getRoot(), "failing.sh"), "#!/bin/sh\nexit 3\n");
        script.setExecutable(true);
        CustomArchiveTasksComplexType complexType = new CustomArchiveTasksComplexType();
        complexType.setArchiveTaskId("custom");
        complexType.setExecutableFile(script.getAbsolutePath());

        assertFalse(new CustomArchiveTask(complexType).runTask());
    }
}
