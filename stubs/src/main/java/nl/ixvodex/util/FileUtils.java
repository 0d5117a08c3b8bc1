// Stand-in for the maker's library class nl.ixvodex.util.FileUtils: file helpers, UTF-8 text, recursive copy and delete.
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class FileUtils {

    private FileUtils() {
    }

    public static String getFileExt(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getNameWithoutExt(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static void deleteIfExists(File file) throws IOException {
        if (file.exists()) delete(file);
    }

    public static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        Files.delete(file.toPath());
    }

    public static boolean tryDelete(File file) {
        return file.delete();
    }

    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children == null) return;
            for (File child : children) copy(child, new File(target, child.getName()));
            return;
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void move(File source, File target, CopyOption... options) throws IOException {
        Files.move(source.toPath(), target.toPath(), options);
    }

    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeText(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String[] readAllLines(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        return lines.toArray(new String[0]);
    }
}
