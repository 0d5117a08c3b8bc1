/*
 * Sorts the direct children of one folder into subdirectories, files with extension nc, and a file
 * named metaData.xml, so callers can ask what the folder holds without listing it again. Only one
 * level is scanned, and the result is fixed once the constructor returns.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;

public class ArchiveFolderContent {

    /**
     * Stays null unless a child named metaData.xml is found; hasMetaDataFile tests exactly this.
     */
    private File metaDataFile = null;
    private Set<File> directories = new HashSet<>();
    private Set<File> netcdfFiles = new HashSet<>();

    /**
     * If listFiles returns null, as for a path that is not a readable directory, the object keeps
     * a null metadata file and two empty sets.
     */
    public ArchiveFolderContent(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Set<File> directories = new HashSet<>();
        File metadataFile = null;
        Set<File> netcdfFiles = new HashSet<>();
        for (File file : files) {
            if (file.isDirectory()) {
                directories.add(file);
            } else if (file.isFile()) {
                String ext = FileUtils.getFileExt(file);
                if (TextUtils.equals(ext, "nc")) {
                    netcdfFiles.add(file);
                }
                // Matched by exact name, independently of the extension test above.
                if (TextUtils.equals(file.getName(), "metaData.xml")) {
                    metadataFile = file;
                }
            }
        }
        this.metaDataFile = metadataFile;
        this.netcdfFiles = netcdfFiles;
        this.directories = directories;
    }

    public boolean hasMetaDataFile() {
        return metaDataFile != null;
    }

    public boolean hasNetcdfFiles() {
        return !netcdfFiles.isEmpty();
    }

    public File getMetaDataFile() {
        return metaDataFile;
    }

    /**
     * Both getters return read-only views of the sets filled in by the constructor.
     */
    public Set<File> getDirectories() {
        return Collections.unmodifiableSet(directories);
    }

    public Set<File> getNetcdfFiles() {
        return Collections.unmodifiableSet(netcdfFiles);
    }
}
