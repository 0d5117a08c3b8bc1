package nl.ixvodex.archiveserver.webservice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archiveserver.system.ApplicationContextProvider;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttachmentServlet extends HttpServlet {

    private final static Logger log = LogManager.getLogger();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {

        String areaIdParameter = req.getParameter("areaId");
        if(areaIdParameter == null){
            log.info("This request doesn't have a parameter areaIdParameter specified!");
            return;
        }
        String attachmentParameter = req.getParameter("attachment");
        String eventFileParameter = req.getParameter("eventFile");
        if(attachmentParameter == null && eventFileParameter==null){
            log.info("The request doesn't have an attachment or an event file specified!");
            return;
        }
        File eventsFolder = ApplicationContextProvider.getContext().getArchiveServerConfig().getEventsFolder();
        log.info("Start writeFileToResponse attachment "+attachmentParameter+ " for area:"+areaIdParameter);
        File file;
        if (attachmentParameter != null){
            String[] parts = ArchiveServletUtil.splitAttachmentParameter(attachmentParameter);
            file = new File(eventsFolder, areaIdParameter + File.separator +  parts[0] + File.separator + parts[1]);
        }else {
            file = new File(eventsFolder, areaIdParameter + File.separator + eventFileParameter);
        }
        // the file must stay inside the events folder
        if (!ArchiveServletUtil.isInsideFolder(file, eventsFolder)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.info("Invalid areaId or attachment specified when trying to download an attachment");
            return;
        }
        if(!file.exists()){
            log.error("Events file does not exists!");
            return;
        }
        try {
            ArchiveServletUtil.writeFileToResponse(resp, file);
        } catch (IOException e) {
            log.log(Level.ERROR, "An error occurred when writing the attachment",e);
        }
    }

    @SuppressWarnings("unchecked")
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String id = request.getParameter("eventId");
        String areaId = request.getParameter("areaId");
        log.info("Start reading attachment for event with id "+id+" and area "+areaId);
        File eventsFolder = ApplicationContextProvider.getContext().getArchiveServerConfig().getEventsFolder();
        File outputFolder = new File(eventsFolder + File.separator + areaId+ File.separator +id);
        // the attachment folder must stay inside the events folder
        if (!ArchiveServletUtil.isInsideFolder(outputFolder, eventsFolder)) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.info("Invalid areaId or eventId specified when trying to upload an attachment");
            return;
        }
        Files.createDirectories(outputFolder.toPath());

        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();

        // maximum size that will be stored in memory
        int maxMemSize = 25*1024*1024;
        factory.setSizeThreshold(maxMemSize);
        // the repository must be a folder, it holds the items larger than the threshold
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);

        // maximum file size to be uploaded.
        int maxFileSize = 100*1024*1024;
        upload.setSizeMax( maxFileSize );

        try {
            List<FileItem> fileItems = upload.parseRequest(request);

            for (FileItem fi : fileItems) {
                if (!fi.isFormField()) {
                    // only the base name of the uploaded file is used, so the file stays inside the output folder
                    File outputFile= new File(outputFolder, new File(fi.getName()).getName());
                    fi.write(outputFile);
                }
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
