package nl.ixvodex.archiveserver.system;

import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Version and build time of this archive server, from the archiveserver.properties that the build fills in.
 */
public class ArchiveServerInfo {

    private static final Logger log = LogManager.getLogger();

    private final Properties properties = new Properties();

    public ArchiveServerInfo() {
        try (InputStream in = ArchiveServerInfo.class.getResourceAsStream("/archiveserver.properties")) {
            if (in != null) properties.load(in);
        } catch (Exception e) {
            log.error("Could not read archiveserver.properties", e);
        }
    }

    public String getFewsImplementationVersion() {
        return properties.getProperty("version", "unknown");
    }

    public String getInfo() {
        return "Archive server version " + getFewsImplementationVersion() + ", built " + properties.getProperty("buildTime", "unknown");
    }
}
