/*
 * Builds, when the view is constructed, the list of archive server configuration files to be
 * managed, each paired with a schema name. load fills the list from the configured config folder
 * and from the data management tool's output file, and getConfigFiles exposes it read-only.
 * Entries keep the order in which they are added.
 */
package nl.ixvodex.archiveserver.gui.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;

import static nl.ixvodex.archiveserver.system.ApplicationContextProvider.getContext;

@ManagedBean(eager = true)
@ViewScoped
public class ManageConfigController {

    private final ArrayList<ArchiveConfigFile> configFiles = new ArrayList<>();

    /**
     * Reads the folder from the application context on each call rather than from the list that
     * load built.
     */
    public String getConfigFolder() {
        return getContext().getArchiveServerConfig().getConfigFolder().getAbsolutePath();
    }

    @PostConstruct
    public void load() {
        ArchiveServerConfig instance = getContext().getArchiveServerConfig();
        if (instance == null) {
            return;
        }

        File configFolder = instance.getConfigFolder();
        add(configFolder, "Areas.xml", "areas.xsd");
        add(configFolder, "EventTypes.xml", "eventTypes.xsd");
        add(configFolder, "ArchiveTasksSchedule.xml", "archiveTasksSchedule.xsd");
        add(configFolder, "Sources.xml", "sources.xsd");
        add(configFolder, "DataManagementTool.xml", "dataManagementTool.xsd");
        add(configFolder, "ArchiveAmalgamate.xml", "archiveAmalgamate.xsd");
        add(configFolder, "ExternalStorages.xml", "externalStorage.xsd");

        DataManagementToolConfig dataManagementToolConfig = getContext().getDataManagementToolConfig();
        // The output file is listed only when the data management tool config is valid; it gets a
        // null schema name.
        if (!dataManagementToolConfig.isValid()) {
            return;
        }
        File outputFile = dataManagementToolConfig.getOutputFile();
        add(outputFile.getParentFile(), outputFile.getName(), null);
    }

    private void add(File configFolder, String fileName, String schemaName) {
        // Joins the folder's path text and the file name with the platform separator, so
        // "Areas.xml" in folder /cfg becomes /cfg/Areas.xml on Unix.
        String configFile = configFolder + File.separator + fileName;
        ArchiveConfigFile archiveConfigFile = new ArchiveConfigFile(new File(configFile), schemaName);
        configFiles.add(archiveConfigFile);
    }

    public List<ArchiveConfigFile> getConfigFiles() {
        return Collections.unmodifiableList(configFiles);
    }
}
