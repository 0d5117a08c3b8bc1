// Stand-in for the maker's library class nl.ixvodex.archive.util.ArchiveUtil: paths, URLs and zips of the archive.
package nl.ixvodex.archive.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.ZipUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ArchiveUtil {

    private static final Logger log = LogManager.getLogger();

    private ArchiveUtil() {
    }

    /**
     * The local folder of a file url such as file:////data/archive.
     */
    public static File convertFileUrlToFile(String fileUrl) {
        try {
            return new File(java.net.URLDecoder.decode(new java.net.URL(fileUrl).getFile(), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a file url: " + fileUrl, e);
        }
    }

    /**
     * The path of the file relative to the base folder, without a leading separator; the file itself when it is not under the base folder.
     */
    public static File getRelativeFile(File file, File baseFolder) {
        java.nio.file.Path path = file.getAbsoluteFile().toPath().normalize();
        java.nio.file.Path base = baseFolder.getAbsoluteFile().toPath().normalize();
        if (!path.startsWith(base)) return file;
        return new File(base.relativize(path).toString());
    }

    /**
     * The part of the url after the folder of the base url (the base url without its last segment); the url itself when it is not below it.
     */
    public static String getRelativeURL(String url, String baseUrl) {
        String folder = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);
        return url.startsWith(folder) ? url.substring(folder.length()) : url;
    }

    /**
     * The xsd file name in the root element's xsi:schemaLocation, or null.
     */
    public static String getSchemaName(File xmlFile) throws IOException {
        try (InputStream in = new FileInputStream(xmlFile)) {
            return XmlUtils.getSchemaName(in);
        }
    }

    /**
     * Creates or replaces <areaFolder>/<area>.zip with the event files of the area. False when the folder is missing or the zip fails.
     */
    public static boolean zipAreaFolder(File areaFolder) {
        File zipFile = new File(areaFolder, areaFolder.getName() + ".zip");
        File[] files = areaFolder.listFiles(file -> file.isFile() && !file.getName().endsWith(".zip") && !file.getName().startsWith("."));
        if (files == null) return false;
        try {
            File tmpFile = File.createTempFile("area", ".zip.tmp", areaFolder);
            try {
                ZipUtils.zipFiles(files, areaFolder, tmpFile);
                Files.move(tmpFile.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(tmpFile.toPath());
            }
            return true;
        } catch (IOException e) {
            log.error("Could not zip area folder " + areaFolder, e);
            return false;
        }
    }
}
