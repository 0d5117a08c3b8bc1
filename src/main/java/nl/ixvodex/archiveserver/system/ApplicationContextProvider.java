package nl.ixvodex.archiveserver.system;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.catalogue.server.ElasticEmbeddedClient;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;
import nl.ixvodex.archiveserver.healthchecker.HealthCheckerRunner;
import nl.ixvodex.archiveserver.schedule.tasks.ArchiveTasks;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * The start of the archive server: reads the config named by the context init parameter ArchiveServerConfig, creates the application context and
 * publishes it.
 */
public class ApplicationContextProvider implements ServletContextListener {

    private static final Logger log = LogManager.getLogger();

    private static volatile ApplicationContext context = null;
    private static Appender logAppender = null;

    public static ApplicationContext getContext() {
        return context;
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        String path = event.getServletContext().getInitParameter("ArchiveServerConfig");
        ArchiveServerConfig config = new ArchiveServerConfig(path == null ? null : new File(path));
        ArchiveServerInfo info = new ArchiveServerInfo();
        if (config.isValid()) logToFolder(config.getLogFolder());
        log.info("Starting " + info.getInfo() + " with config " + path + (config.isValid() ? "" : " (invalid)"));
        DataManagementToolConfig dataManagementToolConfig = new DataManagementToolConfig();
        HealthCheckerRunner healthChecker = new HealthCheckerRunner();
        ElasticEmbeddedClient client = null;
        CatalogueIndeces catalogueIndeces;
        ArchiveTasks archiveTasks = null;
        if (config.isValid()) {
            startCatalogue(config);
            client = new ElasticEmbeddedClient(config.getElasticSearchCatalogueURL());
            catalogueIndeces = new CatalogueIndeces(config, client);
            initCatalogue(catalogueIndeces);
            dataManagementToolConfig.init(new File(config.getConfigFolder(), "DataManagementTool.xml"));
            archiveTasks = new ArchiveTasks(config, catalogueIndeces, client, dataManagementToolConfig);
            archiveTasks.init();
            healthChecker.init(config.getArchiveDataFolder(), config.getHealthCheckFolder(), client);
        } else {
            catalogueIndeces = new CatalogueIndeces(config, null);
        }
        context = new ApplicationContext(config, info, dataManagementToolConfig, client, catalogueIndeces, archiveTasks, healthChecker);
    }

    /**
     * Starts Elasticsearch from the elastic folder unless it already answers at the catalogue URL, and waits until it does. A failure
     * is logged: the server then runs without a catalogue until it is started from the catalogue page.
     */
    private static void startCatalogue(ArchiveServerConfig config) {
        try {
            ArchiveServerUtil.startAndWaitForCatalogue(config.getElasticSearchCatalogueURL(), config.getElasticFolder().getAbsolutePath());
        } catch (Exception e) {
            log.error("Could not start the catalogue: " + e.getMessage(), e);
        }
    }

    /**
     * Creates the index objects and the indices with their mappings (those that exist are kept). Without a running catalogue the
     * mappings fail (logged); the indices are created at the next start or by the clear internal catalogue task.
     */
    private static void initCatalogue(CatalogueIndeces catalogueIndeces) {
        try {
            catalogueIndeces.init();
        } catch (RuntimeException e) {
            log.error("Could not create the catalogue indices: " + e.getMessage(), e);
        }
    }

    /**
     * Adds the ArchiveServerLog file appender in the log folder, where the run overview reads the task run log.
     */
    private static void logToFolder(File logFolder) {
        logAppender = RollingFileAppender.newBuilder()
                .setName("ArchiveServerLog " + logFolder)
                .withFileName(new File(logFolder, "ArchiveServerLog.txt").getPath())
                .withFilePattern(new File(logFolder, "ArchiveServerLog-%d{yyyy-MM-dd}.txt").getPath())
                .withPolicy(TimeBasedTriggeringPolicy.newBuilder().build())
                .setLayout(PatternLayout.newBuilder().withPattern("%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1} - %m%n").build())
                .build();
        logAppender.start();
        ((LoggerContext) LogManager.getContext(false)).getRootLogger().addAppender(logAppender);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ApplicationContext stopped = context;
        context = null;
        if (stopped != null && stopped.getArchiveTasks() != null && stopped.getArchiveTasks().getArchiveTaskScheduler() != null) {
            stopped.getArchiveTasks().dispose();
        }
        if (stopped != null) {
            stopped.getHealthChecker().dispose();
        }
        if (stopped != null && stopped.getClient() != null) {
            try {
                stopped.getClient().getClient().close();
            } catch (IOException e) {
                log.error("Could not close the catalogue client", e);
            }
        }
        if (logAppender != null) {
            ((LoggerContext) LogManager.getContext(false)).getRootLogger().removeAppender(logAppender);
            logAppender.stop();
            logAppender = null;
        }
    }
}
