package nl.ixvodex.archiveserver.webservice;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.ExternalStorageFactory;
import nl.ixvodex.archiveserver.config.ExternalStorages;
import nl.ixvodex.archiveserver.gui.config.ArchiveConfigFile;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.util.ClasspathSchemaFactory;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.ZipUtils;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigServlet extends HttpServlet {

    private final static Logger log = LogManager.getLogger();

    private final static ClasspathSchemaFactory ARCHIVE_CLASSPATH_SCHEMA_FACTORY = new ClasspathSchemaFactory(ArchiveConfigFile.class, "/");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ArchiveServerConfig archiveServerConfig = ApplicationContextProvider.getContext().getArchiveServerConfig();

        File configFolder = archiveServerConfig.getConfigFolder();
        File configFile = getConfigFileName(req, configFolder);
        // the config file must stay inside the config folder
        if (!ArchiveServletUtil.isInsideFolder(configFile, configFolder)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.info("Invalid configFileName specified when trying to download a config file");
            return;
        }
        ArchiveServletUtil.writeFileToResponse(resp, configFile);
    }

    private static File getConfigFileName(HttpServletRequest req, File configFolder) {
        String configFileName = req.getParameter("configFileName");
        if (configFileName == null) {
            return new File(configFolder, "archiveConfig.zip");
        }
        return new File(configFolder, configFileName);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {


        log.info("Config upload started");

        String context = req.getContextPath();

        String schemaName = req.getParameter("schemaName");

        String name = req.getParameter("fileName");

        // if config file is a xml file, schemaName is not empty. Otherwise, could be a dtm file.
        boolean xmlFile = !schemaName.isEmpty();

        File configFolder = ApplicationContextProvider.getContext().getArchiveServerConfig().getConfigFolder();
        // an xml config file must stay inside the config folder
        if (xmlFile && !ArchiveServletUtil.isInsideFolder(new File(configFolder, name), configFolder)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.info("Invalid fileName specified when trying to upload a config file");
            return;
        }

        ServletFileUpload upload = ArchiveServletUtil.getServletFileUpload();

        try {
            List<FileItem> fileItems = upload.parseRequest(req);

            for (FileItem fi : fileItems) {

                if (!fi.isFormField()) {

                    File tmpOutputFile= new File(configFolder, "tmp."+System.currentTimeMillis());
                    fi.write(tmpOutputFile);
                    // If file is not in xml format, skip the schema check and xml validation check.
                    if (xmlFile){
                        if (!verifySchema(resp, schemaName, tmpOutputFile, context)) {
                            return;
                        }

                        if (!validateUploadedXmlFile(resp, tmpOutputFile, context)) {
                            return;
                        }                        
                    }


                    File targetFile = xmlFile ? new File(tmpOutputFile.getParentFile(), name) : ApplicationContextProvider.getContext().getDataManagementToolConfig().getOutputFile();
                    FileUtils.move(tmpOutputFile, targetFile, StandardCopyOption.REPLACE_EXISTING);


                    if (TextUtils.equals(schemaName, "archiveTasksSchedule.xsd")) {
                        ApplicationContextProvider.getContext().getArchiveTasks().rebuildArchiveTasks();
                    }
                    if (TextUtils.equals(schemaName, "externalStorage.xsd")) {
                        ExternalStorages storages = ExternalStorageFactory.readFromConfigFolder(configFolder).getObject0();
                        ApplicationContextProvider.getContext().getArchiveTasks().getExternalNetcdfStorageAggregateDataTask().updateNetcdfStorage(storages.getExternalNetcdfStorages());
                        ApplicationContextProvider.getContext().getArchiveTasks().getExternalNetcdfStorageHarvesterTask().updateNetcdfStorage(storages.getExternalNetcdfStorages());
                    }
                    if ((TextUtils.equals(schemaName, "areas.xsd") || TextUtils.equals(schemaName, "eventTypes.xsd") || TextUtils.equals(schemaName, "sources.xsd")) && !zipConfigFiles(configFolder)) {
                        writeResponse("the zip file was not created successfully!", resp, context);
                    }
                    if ((TextUtils.equals(schemaName, "dataManagementTool.xsd"))) {
                        ApplicationContextProvider.getContext().getDataManagementToolConfig().init(targetFile);
                    }

                    String message = xmlFile ? "upload of file with schema "+schemaName+" was successful" : "upload of file "+name+" was successful";
                    writeResponse(message, resp, context);
                }
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
    /**
     * Verifies that the provided tmp file conforms to the provided schema
     * If not, an appropriate message is written both to the logfile and to the HttpServletResponse.
     *
     * @return true if the schema was successfully validated, otherwise false
     */
    private static boolean verifySchema(HttpServletResponse resp, String schemaName, File tmpOutputFile, String context) {
        try {
            if (ArchiveMetadataUtil.verifySchema(tmpOutputFile, schemaName)) {
                return true;
            }
            String message = "Uploaded file does not conform to schema: " + schemaName;
            log.error(message);
            Files.delete(tmpOutputFile.toPath());
            writeResponse(message, resp, context);
            return false;
        } catch (IOException e) {
            String message = "Error when trying to verify the schema of the config file: " + e.getMessage();
            log.error(message, e);
            tmpOutputFile.delete();
            writeResponse(message, resp, context);
            return false;
        }
    }

    /**
     * Validates an xml file uploaded with the manage config page.
     *
     * If it detects any problems, the temporary file is deleted
     * and an error message is written to the user.
     *
     * @return true if the xml file is valid, otherwise false
     */
    private static boolean validateUploadedXmlFile(HttpServletResponse resp, File tmpOutputFile, String context) throws IOException {
        String xmlText;
        try {
            xmlText = FileUtils.readText(tmpOutputFile);
        }catch (IOException e){
            String message = "Error when trying to read the config file:"+ tmpOutputFile.getAbsolutePath();
            log.error(message,e);
            Files.delete(tmpOutputFile.toPath());
            writeResponse(message, resp, context);
            return false;
        }
        try {
            XmlUtils.validate(tmpOutputFile.getPath(), xmlText, ARCHIVE_CLASSPATH_SCHEMA_FACTORY);
            return true;
        } catch (Exception e) {
            String message = "Upload of file failed with error: " + e.getMessage();
            Files.delete(tmpOutputFile.toPath());
            writeResponse(message, resp, context);
            log.error(message,e);
            return false;
        }
    }

    private static boolean zipConfigFiles(File configFolder) {
        File tmpZipFile = new File(configFolder, "tmp.zip");

        try (ZipOutputStream zipOutputStream = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmpZipFile)))) {
            ArrayList<File> list = new ArrayList<>();
            File areaFile = new File(configFolder,"Areas.xml");
            if (areaFile.exists()) {
                list.add(areaFile);
            }
            File eventsFile = new File(configFolder,"EventTypes.xml");
            if(eventsFile.exists()) {
                list.add(eventsFile);
            }
            File sourceFile = new File(configFolder,"Sources.xml");
            if (sourceFile.exists()) {
                list.add(sourceFile);
            }
            ZipUtils.zipFiles(list.toArray(new File[list.size()]), configFolder, zipOutputStream);
        } catch (IOException e) {
            log.error("Error when trying to create a config zip file", e);
            return false;
        }
        try {
            FileUtils.move(tmpZipFile, new File(configFolder, "archiveConfig.zip"), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            log.error("Error when trying to make to the temporary zip file final",e);
            return false;
        }
    }

    private static void writeResponse(String message, HttpServletResponse httpServletResponse, String context) {
        httpServletResponse.setContentType("text/html");
        try (PrintWriter printWriter = httpServletResponse.getWriter()) {
            printWriter.write(message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
            printWriter.write("<br/>");
            printWriter.write("<a href="+context+"/manageconfig.xhtml>back to the manage config page</a>");
        }catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
