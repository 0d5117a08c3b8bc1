// Stand-in for the maker's library class nl.ixvodex.archive.server.filesweeper.ArchiveFileSweeper.
package nl.ixvodex.archive.server.filesweeper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An export that finds its target file locked writes <target name>.tmp beside it instead; the sweeper moves such pending files onto their
 * targets. A target that is still locked keeps its pending file for the next run.
 */
public class ArchiveFileSweeper {

    public static final String PENDING_SUFFIX = ".tmp";

    private static final Logger log = LogManager.getLogger();

    public void sweepFiles(File dataFolder) throws Exception {
        File[] children = dataFolder.listFiles();
        if (children == null) throw new IOException("Data folder " + dataFolder + " does not exist");
        for (File child : children) {
            if (child.getName().equals("catalogue") || child.getName().equals("incomplete")) continue;
            sweep(child);
        }
    }

    private static void sweep(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) sweep(child);
            return;
        }
        String name = file.getName();
        if (!name.endsWith(PENDING_SUFFIX) || name.length() == PENDING_SUFFIX.length()) return;
        File target = new File(file.getParentFile(), name.substring(0, name.length() - PENDING_SUFFIX.length()));
        try {
            Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            log.info("Swept " + file + " onto " + target);
        } catch (IOException e) {
            log.warn("Could not sweep " + file + " onto " + target + ", trying again next run: " + e.getMessage());
        }
    }
}
