package nl.ixvodex.archiveserver.webservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archive.server.status.ArchiveStatus;
import nl.ixvodex.archive.server.status.ArchiveTaskStatus;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.schedule.ArchiveTaskSchedule;
import nl.ixvodex.archiveserver.schedule.logging.ArchiveTaskRunner;
import nl.ixvodex.archiveserver.system.ApplicationContext;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArchiveStatusServlet extends HttpServlet {

    private final static Logger log = LogManager.getLogger();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp){

        ApplicationContext context = ApplicationContextProvider.getContext();
        ArchiveServerConfig archiveServerConfig = context.getArchiveServerConfig();
        boolean threddsIsAvailable = isThreddsAvailable(archiveServerConfig);
        ObjectMapper objectMapper = new ObjectMapper();

        if (archiveServerConfig.getArchiveServerConfigFile() == null ||  !archiveServerConfig.isValid()) {
            return;
        }

        int count = context.getCatalogueIndeces().getCount();
        String info = context.getArchiveServerInfo().getInfo();
        File dataFolder = ArchiveUtil.convertFileUrlToFile(archiveServerConfig.getBaseUrlArchiveData());
        List<ArchiveTaskSchedule> list = context.getArchiveTasks().getArchiveTaskSchedule();
       
        ArrayList<ArchiveTaskStatus> archiveTaskStatuses = new ArrayList<ArchiveTaskStatus>();
        for(int i = 0; i < list.size(); i++)   {


            ArchiveTaskRunner runner = list.get(i).getArchiveTaskRunner();
            String status = runner.getCurrentStatus();
            boolean running = runner.isRunning();
            String name = list.get(i).getDescription();
            boolean scheduled = list.get(i).isActive();
            String runIntervalInSeconds = list.get(i).getRunInterval();
            String startTime = list.get(i).getDisplayStartTime();
            String endTime = list.get(i).getDisplayEndTime();
            long lastRunTime = runner.getLastRunTime();
            archiveTaskStatuses.add(new ArchiveTaskStatus(running, status, name, scheduled, runIntervalInSeconds, startTime, endTime, lastRunTime));

        }
        long totalSpace = dataFolder.getTotalSpace();
        long freeSpace = dataFolder.getFreeSpace();
        ArchiveStatus archiveStatus = new ArchiveStatus(info, count, totalSpace, freeSpace, threddsIsAvailable, archiveTaskStatuses);
        try {
            objectMapper.writeValue(resp.getOutputStream(), archiveStatus);
        } catch (IOException e) {
            log.error("An error occurred when trying to write to the output stream", e);
        }
    }

    private static boolean isThreddsAvailable(ArchiveServerConfig archiveServerConfig) {
        try{
            URIBuilder uriBuilder = new URIBuilder(archiveServerConfig.getBaseUrlFileServer());
            uriBuilder.setPath("/thredds/catalog.xml");
            HttpURLConnection connection = (HttpURLConnection) new URL(uriBuilder.toString()).openConnection();
            try{
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(100);
                connection.setReadTimeout(100);

                int responseCode = connection.getResponseCode();

                return responseCode == HttpURLConnection.HTTP_OK;
            }finally{
                connection.disconnect();
            }
        }catch(Exception e){
            log.error("The following error when trying to determine if THREDDS is running:"+e.getMessage(), e);
            return false;
        }

    }

}
