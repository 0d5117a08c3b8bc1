/*
 * View-scoped JSF bean for a system metrics page. On creation, init reads the metrics stored in
 * the configured system metrics folder for every catalogue metadata index. It sums them per year
 * and builds one StatisticsRow per year in sorted order, with a summary row added at the end. The
 * constant index getters give the keys a page can use to look up cells in those rows. The other
 * methods check the same folder to report when it was generated and to serve or disable the zip
 * download.
 */
package nl.ixvodex.archiveserver.gui.systemmetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.archiveserver.systemmetrics.DataSetsSystemMetrics;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

@ManagedBean(eager = true)
@ViewScoped
public class SystemMetricsController {
  private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
  /**
   * Stays null until init runs. Calling getRows earlier would throw, because
   * Collections.unmodifiableList rejects null.
   */
  private ArrayList<StatisticsRow> rows = null;

  /**
   * Each index getter returns a fixed index name. A name with no entry in a row reads as 0 through
   * StatisticsRow.
   */
  public String getObservedDataIndex() {
    return "observedmetadata";
  }

  public String getSimulatedDataIndex() {
    return "simulatedmetadata";
  }

  public String getExternalForecastDataIndex() {
    return "externalforecastmetadata";
  }

  public String getSnapShotIndex() {
    return "snapshot";
  }

  public String getConfigurationIndex() {
    return "configmetadata";
  }

  public String getRatingCurveIndex() {
    return "ratingcurvesmetadata";
  }

  public String getForecasterNotesIndex() {
    return "messagesmetadata";
  }

  /**
   * Checks the same zip path that getFile serves, so the button stays disabled until that file
   * exists.
   */
  public boolean isDisableDownloadButton() {
    ArchiveServerConfig archiveServerConfig = ApplicationContextProvider.getContext().getArchiveServerConfig();
    File zipFile = new File(archiveServerConfig.getSystemMetricsFolder(), "system-metrics.zip");
    return !zipFile.exists();
  }

  public String getStatusMessage() {
    ArchiveServerConfig archiveServerConfig = ApplicationContextProvider.getContext().getArchiveServerConfig();
    File folder = archiveServerConfig.getSystemMetricsFolder();
    // listFiles returns null when the folder is missing or is not a directory. Both that case and
    // an empty folder lead to the prompt below.
    File[] files = folder.listFiles();
    if (files == null || files.length == 0) {
      return "Please run the system metrics calculator to calculate the system metrics";
    }
    // The time comes from whichever file listFiles lists first, and File.listFiles does not
    // promise any order.
    long creationTime = files[0].lastModified();
    return "System metrics files were generated at:" + simpleDateFormat.format(creationTime);
  }

  public String getProductsIndex() {
    return "productsmetadata";
  }

  public String getLogMessagesIndex() {
    return "logfilemetadata";
  }

  public String getNetcdfStorageForecastIndex() {
    return "forecast_netcdfstorage";
  }

  public String getNetcdfStorageObservedIndex() {
    return "observed_netcdfstorage";
  }

  /**
   * The stream is opened when this method is called and handed to DefaultStreamedContent. A
   * missing zip makes this throw FileNotFoundException.
   */
  public StreamedContent getFile() throws FileNotFoundException {
    ArchiveServerConfig archiveServerConfig = ApplicationContextProvider.getContext().getArchiveServerConfig();
    File zipFile = new File(archiveServerConfig.getSystemMetricsFolder(), "system-metrics.zip");
    return new DefaultStreamedContent(new FileInputStream(zipFile), "application/octet-stream", zipFile.getName());
  }

  @PostConstruct
  public void init() {
    File systemMetricsFolder = ApplicationContextProvider.getContext().getArchiveServerConfig().getSystemMetricsFolder();
    List<MappingProvider> list = ApplicationContextProvider.getContext().getCatalogueIndeces().getMetaDataIndeces();
    List<String> indeces = new ArrayList<>();
    // Only the first name in each index's name array is used as its key.
    list.forEach(metaDataIndex -> indeces.add(metaDataIndex.getIndexName()[0]));

    DataSetsSystemMetrics systemMetrics = new DataSetsSystemMetrics();
    // The metrics are read first and then summed per year, before the list of years is requested.
    systemMetrics.read(systemMetricsFolder, indeces);
    systemMetrics.aggregateToYearlyStatistics();
    ArrayList<Integer> years = systemMetrics.getSortedYears();
    rows = new ArrayList<>();
    for (int i = 0; i < years.size(); i++) {
      StatisticsRow row = systemMetrics.getStatisticsForYear(years.get(i));
      rows.add(row);
    }
    // The summary row always comes last. If there are no years, the list holds only this row.
    rows.add(systemMetrics.getSummaryRow());
  }

  public List<StatisticsRow> getRows() {
    return Collections.unmodifiableList(rows);
  }

}
