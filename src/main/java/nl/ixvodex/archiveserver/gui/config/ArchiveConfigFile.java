/*
 * Wraps one configuration file and the name of its schema for the configuration page, supplying
 * the file name, absolute path, an availability message and a download stream. enableDownload is
 * fixed when the object is built, while getMessage checks the file on every call. The two can
 * therefore disagree if the file is created or removed afterwards.
 */
package nl.ixvodex.archiveserver.gui.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import nl.ixvodex.util.ClasspathSchemaFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

public class ArchiveConfigFile {
    private static final Logger log = LogManager.getLogger();

    private static final ClasspathSchemaFactory ARCHIVE_CLASSPATH_SCHEMA_FACTORY =
            new ClasspathSchemaFactory(ArchiveConfigFile.class, "/");

    private final File configFile;
    private final boolean enableDownload;
    private final String schemaName;

    public ArchiveConfigFile(File configFile, String schemaName) {
        this.configFile = configFile;
        this.enableDownload = configFile.exists();
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public boolean isEnableDownload() {
        return enableDownload;
    }

    public String getName() {
        return configFile.getName();
    }

    public String getFilePath() {
        return configFile.getAbsolutePath();
    }

    public String getMessage() {
        return (configFile.exists()) ? "File is available" : "File not found";
    }


    /**
     * Opens a new stream on each call and throws FileNotFoundException if the file is missing. The
     * content is served as text/plain under the file's own name.
     */
    public StreamedContent getFile() throws FileNotFoundException {
        return new DefaultStreamedContent(new FileInputStream(configFile.getAbsolutePath()), "text/plain",
                configFile.getName());
    }
}
