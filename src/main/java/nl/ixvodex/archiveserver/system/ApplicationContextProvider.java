package nl.ixvodex.archiveserver.system;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The start of the archive server: reads the config named by the context init parameter ArchiveServerConfig, creates the application context and
 * publishes it.
 */
public class ApplicationContextProvider implements ServletContextListener {

    private static final Logger log = LogManager.getLogger();

    private static volatile ApplicationContext context = null;

    public static ApplicationContext getContext() {
        return context;
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        String path = event.getServletContext().getInitParameter("ArchiveServerConfig");
        ArchiveServerConfig config = new ArchiveServerConfig(path == null ? null : new File(path));
        ArchiveServerInfo info = new ArchiveServerInfo();
        log.info("Starting " + info.getInfo() + " with config " + path + (config.isValid() ? "" : " (invalid)"));
        DataManagementToolConfig dataManagementToolConfig = new DataManagementToolConfig();
        if (config.isValid()) dataManagementToolConfig.init(new File(config.getConfigFolder(), "DataManagementTool.xml"));
        context = new ApplicationContext(config, info, dataManagementToolConfig);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        context = null;
    }
}
