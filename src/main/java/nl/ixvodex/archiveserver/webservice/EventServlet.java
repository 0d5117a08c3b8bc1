package nl.ixvodex.archiveserver.webservice;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archive.server.events.EventsImporter;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventReader;
import nl.ixvodex.archive.util.events.EventsLoader;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.fews.castor.archive.SingleEventComplexType;
import nl.ixvodex.fews.common.config.CastorUtils;
import nl.ixvodex.util.IOUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exolab.castor.xml.Unmarshaller;

@SuppressWarnings("serial")
public class EventServlet extends HttpServlet {

    static {
        CastorUtils.initCastorConfig();
    }

    private final static Logger log = LogManager.getLogger();

    private static Event readEvent(HttpServletRequest request, File eventsFolder) {
        try {
            SingleEventComplexType singleEventComplexType = (SingleEventComplexType) Unmarshaller.unmarshal(SingleEventComplexType.class, request.getReader());
            String areaId = singleEventComplexType.getEvent().getArea().getId();
            String name = Event.getNameEventFile(singleEventComplexType.getEvent().getId(), areaId);
            File file = new File(eventsFolder + File.separator + areaId, name);
            // the event file must stay inside the events folder
            if (!ArchiveServletUtil.isInsideFolder(file, eventsFolder)) {
                log.info("Invalid area or event id in the event that was posted");
                return null;
            }
            return EventReader.createEvent(file, singleEventComplexType);
        }catch (Exception e){
            log.log(Level.ERROR, "An error occurred when writing events", e);
            return null;
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String areaId = req.getParameter("areaId");
        if(areaId == null){
            log.info("No areaId specified when trying to download events");
            return;
        }
        log.info("Start download events for area:"+areaId);
        File eventsFolder = ApplicationContextProvider.getContext().getArchiveServerConfig().getEventsFolder();
        File eventsZipFile = new File(eventsFolder, areaId+File.separator+areaId+".zip");
        // the zip file, and so the area folder, must stay inside the events folder
        if (!ArchiveServletUtil.isInsideFolder(eventsZipFile, eventsFolder)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.info("Invalid areaId specified when trying to download events");
            return;
        }
        if(!eventsZipFile.exists() && !ArchiveUtil.zipAreaFolder(eventsZipFile.getParentFile())){
            log.error("Events file does not exists!");
            return;
        }
        ArchiveServletUtil.writeFileToResponse(resp, eventsZipFile);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("Start processing new event");

        ArchiveServerConfig archiveServerConfig = ApplicationContextProvider.getContext().getArchiveServerConfig();
        if(archiveServerConfig == null){
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            IOUtils.writeText(response.getOutputStream(), "The configuration is not loaded successfully, please check the server");
            return;
        }

        File eventsFolder = archiveServerConfig.getEventsFolder();
        log.info("Events folder is:"+eventsFolder);
        Event event = null;
        try {
            event = readEvent(request, eventsFolder);
            if(event == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                IOUtils.writeText(response.getOutputStream(), "The event could not be read, please check the server logs for more info");
                return;
            }

            log.info("Event with id:"+event.getId()+" received");

            EventsLoader eventsLoader = new EventsLoader();
            eventsLoader.loadEvents(eventsFolder, true,  true);
            Set<Event> existingEvents = eventsLoader.getEvents();

            EventsImporter.handleSingleNewEvent(eventsFolder, event, existingEvents);
            log.info("Event with id:"+event.getId()+" is processed successfully");
        }catch (Exception e){
            assert event != null;
            String message = "An error occurred when trying to process event" + event.getName();
            log.error(message, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            IOUtils.writeText(response.getOutputStream(), "An error occurred when trying to upload an event, please check the server logs for more info");
            return;
        }
        IOUtils.writeText(response.getOutputStream(), "Event "+event.getName()+" is uploaded successfully");
    }
}
