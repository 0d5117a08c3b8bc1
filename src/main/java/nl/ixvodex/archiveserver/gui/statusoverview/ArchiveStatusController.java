/*
 * View-scoped bean for the status overview page. init takes a one-time snapshot of the archive
 * data folder, its disk space in whole gigabytes, the catalogue record count and whether the
 * catalogue process is running, and the getters return that snapshot unchanged. When there is no
 * context, or the config file is missing or invalid, init returns early and the fields keep their
 * defaults. isConfigLoaded repeats the same check so the page can tell whether the snapshot was
 * filled.
 */
package nl.ixvodex.archiveserver.gui.statusoverview;

import java.io.File;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static nl.ixvodex.archiveserver.system.ApplicationContextProvider.getContext;

@ManagedBean(eager = true)
@ViewScoped
public class ArchiveStatusController {

    /**
     * Long.MIN_VALUE marks "not measured" until init runs; the space getters would print it with "
     * Gb" appended.
     */
    private long totalSpace = Long.MIN_VALUE;
    private long freeSpace = Long.MIN_VALUE;
    private String archiveFolder = null;
    private String internalCatalogueRecordCount = null;
    private String catalogueInfo = "";
    private static final Logger log = LogManager.getLogger();


    @PostConstruct
    public void init() {
        if (getContext() == null) {
            return;
        }
        ArchiveServerConfig instance = getContext().getArchiveServerConfig();
        // A missing config file is checked before isValid, and either one stops the snapshot.
        if (instance.getArchiveServerConfigFile() == null || !instance.isValid()) {
            return;
        }
        File dataFolder = ArchiveUtil.convertFileUrlToFile(instance.getBaseUrlArchiveData());
        archiveFolder = dataFolder.getAbsolutePath();
        // Integer division by 1073741824 truncates to whole gigabytes; for example, 536870912000
        // bytes gives 500, and anything under one gigabyte gives 0.
        totalSpace = dataFolder.getTotalSpace() / (1024 * 1024 * 1024);
        freeSpace = dataFolder.getFreeSpace() / (1024 * 1024 * 1024);
        internalCatalogueRecordCount = getCatalogueRecordCount();
        int pid = ArchiveServerUtil.getProcessId(instance.getElasticSearchCatalogueURL());
        catalogueInfo = (pid != -1) ? "catalogue is running with process id " + pid : "catalogue is not running";
    }

    /**
     * Any exception from the catalogue lookup is logged and turned into a readable message, so the
     * page still renders without a count.
     */
    private static String getCatalogueRecordCount() {
        try {
            return String.valueOf(getContext().getCatalogueIndeces().getCount());
        } catch (Exception e) {
            log.error("An error was thrown when trying to get the number of records in the catalogue");
            log.error(e);
        }
        return "Catalogue is not available";
    }

    public boolean isConfigLoaded() {
        if (getContext() == null) {
            return false;
        }
        ArchiveServerConfig instance = getContext().getArchiveServerConfig();
        return instance.getArchiveServerConfigFile() != null && instance.isValid();
    }

    public String getCatalogueInfo() {
        return catalogueInfo;
    }

    public String getArchiveFolder() {
        return archiveFolder;
    }

    public String getFreeSpace() {
        return freeSpace + " Gb";
    }

    public String getTotalSpaceInMb() {
        return totalSpace + " Gb";
    }

    public String getInternalCatalogueRecordCount() {
        return internalCatalogueRecordCount;
    }
}
