package nl.ixvodex.archiveserver.webservice;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archiveserver.system.ApplicationContextProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileDownloadServlet extends HttpServlet {

    private final static Logger log = LogManager.getLogger();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (req.getPathInfo() == null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.info("No file specified when trying to download a file");
            return;
        }
        String path = req.getPathInfo().replace("/", File.separator);
        File rootFolder = ApplicationContextProvider.getContext().getArchiveServerConfig().getArchiveDataFolder();
        File file = new File(rootFolder, path);
        // the file must stay inside the archive data folder
        if (!ArchiveServletUtil.isInsideFolder(file, rootFolder)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.info("Invalid path specified when trying to download a file");
            return;
        }
        if(!file.exists()){
            log.info(String.format("File %s not found, download will be skipped",file));
            return;
        }
        ArchiveServletUtil.writeFileToResponse(resp, file);
    }
}
