/*
 * Callback handed the time series records found in an open NetCDF file, together with its
 * simulation period and its data set and time step ids.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.util.List;

import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

import ucar.nc2.NetcdfFile;

public interface TimeSeriesFoundCallback {
  void foundTimeSeries(
      List<TimeSeriesRecord> timeSeriesRecordsMetaData,
      NetcdfFile netcdfFile,
      long simulationStartTime,
      long simulationEndTime,
      String dataSetId,
      String timeStepId)
      throws Exception;
}
