/*
 * Runs a chain of health checks on the archive server setup and collects one
 * StatusArchiveComponent per result: a check label, a message, and a flag that is true for a
 * problem. load reads the config file path from the servlet context init parameters, and
 * loadChecks then walks through the file, its parsed validity, the catalogue process, the task
 * scheduler, external storages, the working folders, the archive data URL and the THREDDS server.
 * Private helpers append their own entries to the shared list, so entries appear in check order.
 * An early return after a failed step skips every later check.
 */
package nl.ixvodex.archiveserver.gui.statusoverview;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorage;
import nl.ixvodex.archiveserver.config.ExternalStorageFactory;
import nl.ixvodex.archiveserver.config.ExternalStorages;
import nl.ixvodex.archiveserver.schedule.ArchiveTasksScheduler;
import nl.ixvodex.archiveserver.schedule.tasks.ArchiveTasks;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.SystemUtils;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static nl.ixvodex.archiveserver.system.ApplicationContextProvider.getContext;

@ManagedBean(eager = true)
@ViewScoped
public class ArchiveConfigController implements Serializable {
    private static final Logger log = LogManager.getLogger();
    /**
     * Shared result list that every check appends to; the page reads it through getList.
     */
    private final ArrayList<StatusArchiveComponent> list = new ArrayList<>();
    /**
     * One formatter per bean instance, used for the scheduler's last run time.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    @PostConstruct
    public void load() {
        ServletContext servletContext = (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();
        String file = servletContext.getInitParameter("ArchiveServerConfig");
        // Without the init parameter, a single error entry is the whole result.
        if (file == null) {
            list.add(new StatusArchiveComponent("Parameter in context.xml file",
                    "Parameter ArchiveServerConfig is not set in the tomcat configuration!", true));
            return;
        }
        loadChecks(new File(file));
    }

    public void loadChecks(File configFile) {
        String check = "Availability of the archive config file";
        // Existence of the file gates all other checks; the disk space check runs on the file's
        // own disk.
        if (!configFile.exists()) {
            list.add(new StatusArchiveComponent(check, "File:" + configFile.getAbsolutePath() + " does not exist", true));
            return;
        }
        list.add(new StatusArchiveComponent(check, "Config file found at:" + configFile.getAbsolutePath(), false));
        checkDiskSpaceForFolder(configFile);

        ArchiveServerConfig archiveServerConfig = getContext().getArchiveServerConfig();

        String checkXmlConfigFile = "Check if the archive config file is readable and valid";
        // An unparsable config stops the run here, because every later check reads values from
        // this config.
        if (!archiveServerConfig.isValid()) {
            list.add(new StatusArchiveComponent(checkXmlConfigFile,
                    "It was not possible to read the archive server config file, please check if the file " + configFile + " is valid", true));
            return;
        }

        list.add(new StatusArchiveComponent(checkXmlConfigFile, "Config file is read successfully", false));

        int pid = ArchiveServerUtil.getProcessId(archiveServerConfig.getElasticSearchCatalogueURL());
        // A process id of -1 is taken to mean the catalogue is down. Only the failure is reported;
        // a running catalogue adds no entry.
        if (pid == -1) {
            list.add(new StatusArchiveComponent("Archive catalogue", "Archive catalogue is not available", true));
        }

        ArchiveTasks archiveTasks = getContext().getArchiveTasks();
        // With no scheduler running, a problem is reported only if a task schedule file exists in
        // the config folder. With no schedule file there is nothing to report.
        if (archiveTasks.getArchiveTaskScheduler() == null) {
            File taskFile = new File(archiveServerConfig.getConfigFolder(), "ArchiveTasksSchedule.xml");
            if (taskFile.exists()) {
                list.add(new StatusArchiveComponent("Archive task scheduler", "The scheduler is not started. But there is a task schedule defined", true));
            }
        } else {
            ArchiveTasksScheduler archiveTaskScheduler = archiveTasks.getArchiveTaskScheduler();
            long lastUpdateTime = archiveTaskScheduler.getLastRunTime();
            // SimpleDateFormat formats the epoch milliseconds directly, for example as 05-03-2024
            // 14:30, followed by the active task count.
            list.add(new StatusArchiveComponent("Archive task scheduler", "The scheduler is started, last time the scheduler checked if tasks should be started was " + simpleDateFormat.format(lastUpdateTime) +
                    " total of scheduled tasks is:" + archiveTaskScheduler.getActiveTasksCount(), false));
        }

        File catalogueIndexFolder = archiveServerConfig.getCatalogueIndexFolder();
        if (catalogueIndexFolder != null) {
            checkFolder(catalogueIndexFolder, true);
        }

        Box<ExternalStorages, Boolean> res = ExternalStorageFactory.readFromConfigFolder(archiveServerConfig.getConfigFolder());
        // The second value of the Box is the error flag; the storages in the first value are still
        // checked even when errors were found.
        boolean errorsFound = res.getObject1();
        if (errorsFound) {
            String message = String.format("Errors found when trying to create the external storages, please check if the ExternalStorages.xml is valid");
            list.add(new StatusArchiveComponent("External netcdf storage", message, true));
        }

        ExternalStorages externalStorages = res.getObject0();
        for (int i = 0; i < externalStorages.getExternalNetcdfStorages().externalStoragesCount(); i++) {
            ExternalNetcdfStorage externalNetcdfStorage = externalStorages.getExternalNetcdfStorages().getExternalNetcdfForecastStorage(i);
            // Only storages that configure a data folder are checked, and only a missing folder is
            // reported.
            if (externalNetcdfStorage.getDataFolder() != null && !externalNetcdfStorage.getDataFolder().exists()) {
                String message = String.format("Folder %s does not exists", externalNetcdfStorage.getDataFolder());
                list.add(new StatusArchiveComponent("External netcdf storage", message, true));
            }
        }

        File logFolder = archiveServerConfig.getLogFolder();
        checkFolder(logFolder, true);

        checkFolder(archiveServerConfig.getConfigFolder(), true);

        File elasticFolder = archiveServerConfig.getElasticFolder();
        checkFolder(elasticFolder, true);
        // Elasticsearch's logs subfolder is checked separately from its parent.
        checkFolder(new File(elasticFolder, "logs"), true);


        if (archiveServerConfig.getEventsFolder() != null) {
            checkFolder(archiveServerConfig.getEventsFolder(), true);
        }

        String baseDataFolder = archiveServerConfig.getBaseUrlArchiveData();

        if (SystemUtils.IS_LINUX && !baseDataFolder.startsWith("file:////")) {
            list.add(new StatusArchiveComponent("Check if the baseUrlArchiveRootFolder in the archiveServerConfig.xml is configured correctly",
                    "The baseUrlArchiveRootFolder should start with file:////", true));
        }

        if (SystemUtils.IS_MS_WINDOWS && !baseDataFolder.startsWith("file:///")) {
            list.add(new StatusArchiveComponent("Check if the baseUrlArchiveRootFolder in the archiveServerConfig.xml is configured correctly",
                    "The baseUrlArchiveRootFolder should start with file:///", true));
        }

        try {
            // Takes the path part of the URL and checks it as a folder; a string that cannot be
            // parsed as a URL yields a config error entry.
            String baseDataFile = new URL(baseDataFolder).getFile();
            checkFolder(new File(baseDataFile), true);
        } catch (MalformedURLException e) {
            list.add(new StatusArchiveComponent("Check config baseUrlArchiveData", "The entry for the baseUrlArchiveData is not valid, try something like file:///filepath", true));
            log.error("Error when trying to determine if the archive data logFolder is available ");
        }

        try {
            URIBuilder uriBuilder = new URIBuilder(archiveServerConfig.getBaseUrlFileServer());
            // Replaces any path in the file server base URL with the THREDDS catalogue path,
            // keeping the scheme, host and port.
            uriBuilder.setPath("/thredds/catalog.xml");
            verifyURL(uriBuilder.toString(), "Check if THREDDS (data server) is running");
        } catch (URISyntaxException e) {
            list.add(new StatusArchiveComponent("Check if THREDDS (data server) is running", "The entry for the baseUrlFileServer is not valid: " + e.getMessage(), true));
        }
    }

    /**
     * Reports availability and disk space, then optionally tries to write a ".tmp" probe file
     * inside the folder. Every caller asks for the write test.
     */
    private void checkFolder(File folder, boolean checkIfFolderIsWritable) {
        checkAvailabilityAndDiskSpaceForFolder(folder);
        if (checkIfFolderIsWritable) {
            testIfFolderIsWritable(new File(folder, ".tmp"));
        }
    }

    private void checkDiskSpaceForFolder(File file) {
        // Converts bytes to GiB as floats; only the ratio matters. For example, 50 free of 1000
        // gives 0.05, which is below 0.1 and triggers the warning. When Java reports a total of 0
        // for a path on no partition, the ratio is NaN and no warning is added.
        float totalSpace = file.getTotalSpace() / (float) (1024 * 1024 * 1024);
        float freeSpace = file.getFreeSpace() / (float) (1024 * 1024 * 1024);

        // If there is less than 10% disk space left, add a warning
        if (freeSpace / totalSpace < 0.1) {
            list.add(new StatusArchiveComponent("Check if there is enough disk space available",
                    "The folder " + file.getAbsolutePath() + " is located on a disk which has less than 10% disk space available", true));
        }
    }

    private void testIfFolderIsWritable(File testFile) {
        try {
            // A write failure is only logged; writability is judged by whether the file exists
            // afterwards.
            FileUtils.writeText(testFile, "test");
        } catch (IOException e) {
            log.warn("Error when writing test file %s", e);
        }
        String message = "Verify if folder " + testFile.getParentFile().getAbsolutePath() + " is writable";
        if (testFile.exists()) {
            list.add(new StatusArchiveComponent(message, "The folder:" + testFile.getParentFile().getAbsolutePath() + " is writable", false));
            // The probe file is removed only when it was created, so a successful check leaves
            // nothing behind.
            ArchiveServerUtil.deleteFileIfExists(testFile);
        } else {
            list.add(new StatusArchiveComponent(message, "The folder:" + testFile.getParentFile().getAbsolutePath() + " is not writable", true));
        }

        checkDiskSpaceForFolder(testFile);
    }

    private void checkAvailabilityAndDiskSpaceForFolder(File file) {
        String message = "check if folder " + file.getAbsolutePath() + " is available";
        if (file.exists()) {
            list.add(new StatusArchiveComponent(message, "Folder found at:" + file.getAbsolutePath(), false));
        } else {
            list.add(new StatusArchiveComponent(message, "Folder does not exists at:" + file.getAbsolutePath(), true));
        }
        checkDiskSpaceForFolder(file);
    }

    private void verifyURL(String url, String component) {
        try {
            // Sends a HEAD request with 100 ms connect and read timeouts, so a slow server counts
            // as unavailable.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(100);
            connection.setReadTimeout(100);
            int responseCode = connection.getResponseCode();
            // Any status other than 200, redirects included, is reported as unavailable.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                list.add(new StatusArchiveComponent(component, "The following url is not available:" + url, true));

            } else {
                list.add(new StatusArchiveComponent(component, "connection is available at:" + url, false));
            }
        } catch (Exception e) {
            // Timeouts, refused connections and bad URLs all end here, with the exception message
            // in the entry.
            list.add(new StatusArchiveComponent(component, "Error when testing url:" + e.getMessage(), true));
        }
    }

    public List<StatusArchiveComponent> getList() {
        return Collections.unmodifiableList(list);
    }

    public void add(StatusArchiveComponent statusArchiveComponent) {
        // Lets other code append extra entries to the same list after load has run.
        list.add(statusArchiveComponent);
    }
}
