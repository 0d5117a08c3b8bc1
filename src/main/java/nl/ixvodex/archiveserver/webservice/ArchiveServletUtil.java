package nl.ixvodex.archiveserver.webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public final class ArchiveServletUtil {

    private ArchiveServletUtil() {
    }

    public static void writeFileToResponse(final HttpServletResponse resp, final File file) throws IOException {

        final OutputStream out = resp.getOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {

            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

        }
        // The response stream is flushed but left open for the container.
        out.flush();
    }

    /**
     * Tells whether the file lies inside the folder once its ".." parts are resolved; any file when the folder is not configured
     */
    public static boolean isInsideFolder(final File file, final File folder) {
        // Path.startsWith compares whole name elements, so "/data/archive2" does not count as
        // inside "/data/archive".
        return folder == null || file.toPath().normalize().startsWith(folder.toPath().normalize());
    }

    public static String[] splitAttachmentParameter(String parameter) {
        final String[] parts;
        // Any "/" makes it the only separator; "a/b\c" gives ["a", "b\c"]. Trailing empty parts
        // are dropped.
        if (parameter.contains("/")) {
            parts = parameter.split("/");
        } else {
            parts = parameter.split("\\\\");
        }
        return parts;
    }

    public static ServletFileUpload getServletFileUpload() throws IOException {

        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();

        // Set factory constraints
        int maxMemSize = 25 * 1024 * 1024;
        // Items up to 26,214,400 bytes (25 MiB) stay in memory.
        factory.setSizeThreshold(maxMemSize);
        // The repository must be a directory to hold items larger than the threshold
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

        // Create a new file upload handler
        final ServletFileUpload servletFileUpload = new ServletFileUpload(factory);

        // Set overall request size constraint
        int maxFileSize = 100 * 1024 * 1024;
        // Whole requests over 104,857,600 bytes (100 MiB) fail when parsed.
        servletFileUpload.setSizeMax(maxFileSize);

        return servletFileUpload;
    }

}
