/*
 * View-scoped JSF bean behind the catalogue page: it reports whether the search catalogue process
 * is running, starts and stops it, and shows the tail of its log. Each status read looks up the
 * process id for the configured catalogue URL again and treats -1 as no process. The
 * catalogueStarting flag, set by startCatalogue and cleared once a process id appears, covers the
 * gap between launch and the process being found. getLog locates the log file through
 * CatalogueControllerUtil.
 */
package nl.ixvodex.archiveserver.gui.catalogue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;

import static nl.ixvodex.archiveserver.system.ApplicationContextProvider.getContext;

@ManagedBean
@ViewScoped
public class CatalogueController {

    /**
     * Replaced on every getLog call, so a value passed to setLog lasts only until the next read.
     */
    private String log = "";
    private String statusMessage;
    /**
     * Lives as long as the view: true from a start request until the first lookup that finds a
     * process id.
     */
    private boolean catalogueStarting = false;

    @PostConstruct
    public void init() {
        updateStatusMessage();
    }

    private void updateStatusMessage() {
        String elasticSearchCatalogueURL = getContext().getArchiveServerConfig().getElasticSearchCatalogueURL();
        int pid = ArchiveServerUtil.getProcessId(elasticSearchCatalogueURL);
        // While a start is pending and no process is found yet, the page shows "Starting
        // catalogue" instead of "not available".
        if (pid == -1 && catalogueStarting) {
            statusMessage = "Starting catalogue";
            return;
        } else if (pid != -1) {
            // Clearing the flag here means a later stop shows "Catalogue is not available" rather
            // than "Starting catalogue" again.
            catalogueStarting = false;
        }
        statusMessage = (pid != -1) ? "Catalogue is running with process id " + pid + " at url " + elasticSearchCatalogueURL :
                "Catalogue is not available";
    }

    public String getStatusMessage() {
        // The status is refreshed on every read, so each page render or poll reflects the current
        // process state.
        updateStatusMessage();
        return statusMessage;
    }

    public String getStatusMessageColor() {
        String elasticSearchCatalogueURL = getContext().getArchiveServerConfig().getElasticSearchCatalogueURL();
        // This does its own lookup and ignores catalogueStarting, so the text is red while a start
        // is still pending.
        int pid = ArchiveServerUtil.getProcessId(elasticSearchCatalogueURL);
        return (pid == -1) ? "color:red" : "color:black";
    }

    public int getCatalogueProcessId() {
        String elasticSearchCatalogueURL = getContext().getArchiveServerConfig().getElasticSearchCatalogueURL();
        return ArchiveServerUtil.getProcessId(elasticSearchCatalogueURL);
    }

    public String getReverseProxyMessage() {
        return "Reverse proxy is available at /deltares-archive-server/elastic";
    }

    public void startCatalogue() throws Exception {
        // The flag is set before launching so that status reads made while startup runs report
        // "Starting catalogue".
        catalogueStarting = true;
        ArchiveServerConfig archiveServerConfig = getContext().getArchiveServerConfig();
        ArchiveServerUtil.startCatalogue(archiveServerConfig.getElasticSearchCatalogueURL(),
                archiveServerConfig.getElasticFolder().getAbsolutePath());
    }

    public void stopCatalogue() throws IOException {
        ArchiveServerUtil.stopCatalogue(getContext().getArchiveServerConfig().getElasticSearchCatalogueURL());
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getLog() throws IOException {
        File logFile = CatalogueControllerUtil.getLocationElasticLogFile(getContext().getArchiveServerConfig().getElasticFolder());
        ArrayList<String> list = ArchiveServerUtil.getLastLinesFromFile(logFile, 30);
        StringBuilder buf = new StringBuilder(100);
        // The result holds at most the last 30 lines, each ending in a newline, joined into one
        // string.
        for (int i = 0; i < list.size(); i++) {
            buf.append(list.get(i) + "\n");
        }

        log = buf.toString();
        return log;
    }
}
