/*
 * Handles GET requests that zip one area's folder under the configured events folder. It reads
 * areaId, builds the folder path, and rejects a missing id or a path outside the events folder
 * with 400. It then zips the folder and writes a plain-text result, using 500 when zipping fails.
 */
package nl.ixvodex.archiveserver.webservice;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.util.IOUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZipAreaServlet extends HttpServlet {

    private static final Logger log = LogManager.getLogger();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        String areaId = req.getParameter("areaId");

        if (areaId == null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.info("No areaId specified when trying to zip the area folder");
            return;
        }

        File eventsFolder = ApplicationContextProvider.getContext().getArchiveServerConfig().getEventsFolder();
        // The path is built by plain string joining, so an areaId holding separators or ".."
        // segments can point anywhere; for example, "a/b" resolves to eventsFolder/a/b, which is
        // why the containment check follows.
        File areaFolder = new File(eventsFolder + File.separator + areaId);

        // the area folder must stay inside the events folder
        if (!ArchiveServletUtil.isInsideFolder(areaFolder, eventsFolder)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.info("Invalid areaId specified when trying to zip the area folder");
            return;
        }

        // The zip call reports failure through its boolean result, not through an exception.
        boolean success = ArchiveUtil.zipAreaFolder(areaFolder);
        if (!success) {
            // The status must be set before the body is written, since once the response is
            // committed the status can no longer change.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try {
                IOUtils.writeText(resp.getOutputStream(), "Error detected when trying to a zip file for area:" + areaId);
            } catch (IOException e) {
                log.log(Level.ERROR, "An error occurred when writing the response text to the servlet", e);
            }
            return;
        }

        try {
            // The success path keeps the default 200 status.
            IOUtils.writeText(resp.getOutputStream(), "Event zip file is successfully created");
        } catch (IOException e) {
            log.log(Level.ERROR, "An error occurred when writing the response text to the servlet", e);
        }
    }
}
