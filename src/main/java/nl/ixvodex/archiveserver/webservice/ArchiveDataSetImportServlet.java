package nl.ixvodex.archiveserver.webservice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.fews.castor.archive.DataImportComplexType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exolab.castor.xml.Unmarshaller;

public class ArchiveDataSetImportServlet extends HttpServlet {

    private final static Logger log = LogManager.getLogger();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ArchiveServerConfig archiveServerConfig = ApplicationContextProvider.getContext().getArchiveServerConfig();
        File dataSetImportFolder = archiveServerConfig.getDataSetImportFolder();
        File file = new File(dataSetImportFolder, System.currentTimeMillis() + "_DataImportRequest.xml");
        File directory = file.getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            log.error(String.format("It was not possible to create directory %s", directory));
            return;
        }
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8))) {
            DataImportComplexType dataImportComplexType = (DataImportComplexType) Unmarshaller.unmarshal(DataImportComplexType.class, req.getReader());
            ArchiveCastorUtils.marshal(bufferedWriter, file.getPath(), dataImportComplexType, "dataSets", "dataImport.xsd");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
