// Stand-in for the maker's library class nl.ixvodex.util.ZipUtils.
package nl.ixvodex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    public static void zipFiles(File[] files, File baseFolder, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zipFiles(files, baseFolder, out);
        }
    }

    public static void zipFiles(File[] files, File baseFolder, ZipOutputStream out) throws IOException {
        for (File file : files) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) zipFiles(children, baseFolder, out);
                continue;
            }
            String name = baseFolder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
        out.finish();
    }
}
