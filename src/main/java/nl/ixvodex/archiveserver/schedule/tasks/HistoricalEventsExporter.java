/*
 * Exports historical events and the archived data files that belong to them into an export folder.
 * run checks that both folders exist, then exportHistoricalEvents loads every event and keeps only
 * those whose event type is defined and marked historical. Each kept event file is copied into the
 * export folder. For an event that is still active, the client is asked for observed metadata in
 * the event's period and area, hits are filtered on the event's parameter and location ids through
 * isPartOfEvent, and each hit's relative URLs are copied from the archive data folder into a
 * per-event subfolder.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.config.ArchiveEventTypes;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventsLoader;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HistoricalEventsExporter {

  private static final Logger log = LogManager.getLogger();

  private HistoricalEventsExporter() {}

  public static void run(File eventsFolder, File exportFolderHistoricalEvents, String baseURLArchiveData, ArchiveEventTypes archiveEventTypes, EmbeddedClient client) {
    log.info("HistoricalEventsExporter started");
    // A missing folder is only logged and the method returns normally, so a caller cannot tell
    // this apart from a completed export.
    if (!eventsFolder.exists()) {
      log.error("Event file " + eventsFolder + " not found");
      return;
    }
    if (!exportFolderHistoricalEvents.exists()) {
      log.error("Export folder " + exportFolderHistoricalEvents + " not found");
      return;
    }

    try {
      exportHistoricalEvents(eventsFolder, baseURLArchiveData, exportFolderHistoricalEvents, client, archiveEventTypes);
    } catch (IOException e) {
      // An IOException from loading or copying aborts the remaining events, and files already
      // copied stay in place.
      throw new RuntimeException(e);
    }

  }


  private static void exportHistoricalEvents(File eventsFolder, String baseURLArchiveData, File downloadFolderHistoricalEvents, EmbeddedClient client, ArchiveEventTypes archiveEventTypes) throws IOException {
    final EventsLoader eventsLoader = new EventsLoader();
    eventsLoader.loadEvents(eventsFolder, false, true);
    Set<Event> events = eventsLoader.getEvents();
    ArrayList<Event> historicalEvents = new ArrayList<>();
    for (Event event : events) {
      // Events whose type id has no definition are skipped with an error rather than failing the
      // export.
      final ArchiveEventType archiveEventType = archiveEventTypes.getArchiveEventType(event.getArchiveEventTypeId());
      if (archiveEventType == null) {
        log.error("Event type:" + event.getArchiveEventTypeId() + " is not defined in the  EventTypes.xml event " + event.getFile() + " will be ignored");
        continue;
      }
      if (!archiveEventType.isHistoricalEvent())
        continue;
      historicalEvents.add(event);
    }
    log.info("Found " + historicalEvents.size() + " events to export");
    for (Event event : historicalEvents) {
      log.info("Start export of event:" + event.getId() + " with name:" + event.getName() + " for area:" + event.getAreaId() + " this event is active(true/false):" + event.isActive());
      File target = new File(downloadFolderHistoricalEvents, event.getFile().getName());
      FileUtils.copy(event.getFile(), target);
      if (!event.isActive()) {
        log.info("This event is not active anymore, only the event file will be exported");
        continue;
      }
      // The data subfolder is named from the copied event file without its extension, so each
      // active event gets its own folder beside its file.
      File downloadFolder = new File(downloadFolderHistoricalEvents, FileUtils.getNameWithoutExt(target));
      ArchiveUtil.createFolder(downloadFolder);
      final File dataFolder = ArchiveUtil.convertFileUrlToFile(baseURLArchiveData);

      final ArrayList<ObservedMetaDataRecord> hits = client.getObservedMetaData(event.getPeriod(), event.getAreaId());
      for (ObservedMetaDataRecord hit : hits) {
        // A hit is copied only when it passes both filters, and an event with an empty id list
        // puts no restriction on that dimension.
        if (!isPartOfEvent(hit, event.getParameterIds(), TimeSeriesRecord::getArchiveParameterId)) {
          continue;
        }
        if (!isPartOfEvent(hit, event.getLocationIds(), TimeSeriesRecord::getArchiveLocationId)) {
          continue;
        }
        for (String relativeUrl : hit.getRelativeUrls()) {
          File sourceFile = new File(dataFolder, relativeUrl);
          // The relative URL is reused under the event folder, so the export mirrors the directory
          // layout of the archive data folder.
          File targetFile = new File(downloadFolder, relativeUrl);
          FileUtils.copy(sourceFile, targetFile);
        }
      }
    }
  }

  /**
   * Returns true when the id list is empty, or when any time series of the record maps through
   * function to one of the ids; for example, ids {"H","Q"} against series parameters {"Q","T"}
   * give the set {"Q","T"}, which contains "Q", so the result is true.
   */
  private static boolean isPartOfEvent(ObservedMetaDataRecord observedMetaDataRecord, String[] parameterIds, Function<TimeSeriesRecord, String> function) {
    if (parameterIds.length == 0) {
      return true;
    }
    Set<String> archiveParameters = observedMetaDataRecord.getTimeSeries().stream().map(function).collect(Collectors.toSet());
    for (String parameterId : parameterIds) {
      if (archiveParameters.contains(parameterId)) {
        return true;
      }
    }
    return false;
  }

}
