/*
 * Static helpers for the health checker. writeAnalysisFile stores a task's actions, one per line,
 * in a file named after the task id under the results folder. When there are no actions it deletes
 * that file instead. createTimeSeries scans the variables of a NetCDF dataset and maps each
 * parameter id to the set of location ids found for it.
 */
package nl.ixvodex.archiveserver.healthchecker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archiveserver.catalogue.indeces.ElasticSearchIndexUtil;
import nl.ixvodex.util.FileUtils;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public final class HealthCheckerUtil {
  private HealthCheckerUtil() {
  }

  public static void writeAnalysisFile(String taskId, List<String> actions, File resultsFolder) throws IOException {
    File file = new File(resultsFolder, taskId);
    // With no actions, any file left by an earlier run for this task is removed, so only tasks
    // that still have actions keep a file.
    if (actions.isEmpty()) {
      FileUtils.deleteIfExists(file);
      return;
    }
    // The results folder and any missing parent folders are created before writing.
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    // FileWriter overwrites an existing file. Each action is written followed by "\n".
    try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
      for (int i = 0; i < actions.size(); i++) {
        bufferedWriter.write(actions.get(i) + "\n");
      }
    }
  }

  public static Map<String, Set<String>> createTimeSeries(NetcdfFile dataSet, NetcdfContent netcdfContent) throws Exception {
    Map<String, Set<String>> parameterLocationMapping = new HashMap<>();
    for (Variable variable : dataSet.getVariables()) {
      String xml = ArchiveUtil.getTimeSeriesSetXml(variable);
      // Variables that give no time series XML are not time series and are skipped.
      if (xml == null) {
        continue;
      }
      // Without NetCDF content, an empty parameter set is passed to the lookups.
      Set<String> parameters = netcdfContent != null ? netcdfContent.getParameters() : new HashSet<>();
      String[] stationIds = ElasticSearchIndexUtil.getLocationIds(variable, dataSet, netcdfContent, parameters);
      // A variable with no location ids adds no entry to the map.
      if (stationIds == null) {
        continue;
      }
      String parameterId = ElasticSearchIndexUtil.getParameterId(variable, parameters, stationIds);
      Set<String> locations = new HashSet<>();
      Collections.addAll(locations, stationIds);
      // put replaces any earlier entry. If two variables give the same parameter id, the later
      // variable's locations replace the earlier ones instead of being merged.
      parameterLocationMapping.put(parameterId, locations);
    }
    return parameterLocationMapping;

  }
}
