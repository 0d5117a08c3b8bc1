/*
 * Finds the Elasticsearch log file for a given Elasticsearch folder. It uses the path.logs setting
 * from config/elasticsearch.yml when present, and otherwise falls back to logs/elasticsearch.log
 * under that folder.
 */
package nl.ixvodex.archiveserver.gui.catalogue;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.util.FileUtils;

public class CatalogueControllerUtil {

    public static File getLocationElasticLogFile(File elasticFolder) throws IOException {
        File configFile = new File(elasticFolder + File.separator + "config" + File.separator + "elasticsearch.yml");
        File defaultLogFile = new File(elasticFolder + File.separator + "logs" + File.separator + "elasticsearch.log");
        if (!configFile.exists()) {
            return defaultLogFile;
        }

        String[] lines = FileUtils.readAllLines(configFile);
        for (String line : lines) {
            // The first line that begins at column zero with the key wins; for example,
            // "path.logs: /data/es" gives /data/es/elasticsearch.log. Indented or commented lines
            // fall through to the default.
            if (line.startsWith("path.logs:")) {
                String file = line.replace("path.logs:", "");
                String logFolder = file.stripLeading().trim();
                return new File(logFolder, "elasticsearch.log");
            }
        }
        return defaultLogFile;
    }

}
