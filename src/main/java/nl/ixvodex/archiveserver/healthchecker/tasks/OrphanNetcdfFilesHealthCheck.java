/*
 * Detects NetCDF files that sit beside an external-forecast metaData.xml but are not listed in it,
 * and repairs them by appending a generated entry. Analysis (initAnalysis, setMetaDataFile per
 * metadata file, finishAnalysis) records the absolute paths of unlisted .nc files. A file is
 * recorded only if it parses to at least one time series and none of its series carries an
 * ensemble id. Repair reopens the data file, copies area, source and creation time from the
 * metadata's first entry, and derives headers and the time span from the NetCDF content. The
 * updated metaData.xml is written back only when a new entry was built.
 */
package nl.ixvodex.archiveserver.healthchecker.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataWriter;
import nl.ixvodex.archiveserver.healthchecker.HealthCheckerUtil;
import nl.ixvodex.fews.castor.archive.ContentHeaderComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.fews.castor.archive.types.ValueType;
import nl.ixvodex.netcdf.NetcdfScalarTimeSeriesParser;
import nl.ixvodex.netcdf.NetcdfUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class OrphanNetcdfFilesHealthCheck implements HealthCheck {

    private static final String HEALTH_CHECK_ID = "OrphanNetcdfFilesHealthCheck";

    /**
     * Holds the absolute paths of orphan files found since the last initAnalysis. finishAnalysis
     * writes them out.
     */
    private final ArrayList<String> actions = new ArrayList<>();

    private String status = null;

    private final File resultsFolder;


    public OrphanNetcdfFilesHealthCheck(File resultsFolder) {
        this.resultsFolder = resultsFolder;
    }

    @Override
    public void initAnalysis() {
        status = "task started";
        actions.clear();
    }

    @Override
    public void setMetaDataFile(File metaDataFile, String schemaName) throws Exception {
        // Only externalForecastMetaData.xsd documents are analysed; other schemas return before
        // status changes.
        if (!TextUtils.equals("externalForecastMetaData.xsd", schemaName)) {
            return;
        }
        status = "analyzing file:" + metaDataFile.getAbsolutePath();
        ExternalForecastMetaDataComplexType metaDataComplexType;
        try (BufferedReader reader = new BufferedReader(new FileReader(metaDataFile))) {
            metaDataComplexType = (ExternalForecastMetaDataComplexType) ArchiveCastorUtils.unmarshal(reader, metaDataFile.getPath(),
                    ExternalForecastMetaDataComplexType.class);
        }
        // listFiles returns null when the parent is not a readable directory; the file is then
        // skipped with nothing recorded.
        File[] files = metaDataFile.getParentFile().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileExt = FileUtils.getFileExt(file);
            if (TextUtils.equals(fileExt, "nc")) {
                // Files already listed in the metadata are not orphans. Unlisted ones must also
                // pass verifyNetcdfFile before being reported.
                if (!findNetcdfFile(metaDataComplexType, file.getName())) {
                    if (verifyNetcdfFile(file)) {
                        actions.add(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Parses the file as scalar time series. It answers false when no series is found or when any
     * series has an ensemble id, so only non-ensemble scalar files count as orphans.
     */
    private static boolean verifyNetcdfFile(File file) throws Exception {
        NetcdfScalarTimeSeriesParser netcdfScalarTimeSeriesParser = new NetcdfScalarTimeSeriesParser();
        SimpleTimeSeriesContentHandler contentHandler = new SimpleTimeSeriesContentHandler();
        netcdfScalarTimeSeriesParser.parse(file, contentHandler);
        if (contentHandler.getTimeSeriesArrays().isEmpty()) {
            return false;
        }
        TimeSeriesArrays timeSeriesArrays = contentHandler.getTimeSeriesArrays();
        for (int i = 0; i < timeSeriesArrays.size(); i++) {
            if (timeSeriesArrays.get(i).getHeader().getEnsembleId() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the metadata entries for one whose relative path equals the bare file name. It returns
     * at the first match.
     */
    private static boolean findNetcdfFile(ExternalForecastMetaDataComplexType externalForecastMetaDataComplexType, String fileName) {
        for (int i = 0; i < externalForecastMetaDataComplexType.getNetcdfCount(); i++) {
            String relativePath = externalForecastMetaDataComplexType.getNetcdf(i).getRelativeFilePath();
            if (TextUtils.equals(relativePath, fileName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void finishAnalysis() throws IOException {
        status = "task finished, " + actions.size() + " problems detected";
        HealthCheckerUtil.writeAnalysisFile(HEALTH_CHECK_ID, actions, resultsFolder);
    }

    @Override
    public Set<File> getBackup(File file) {
        Set<File> set = new HashSet<>();
        File metaDataFile = new File(file.getParentFile(), "metaData.xml");
        set.add(metaDataFile);
        return set;
    }

    @Override
    public void initRepair() {
        status = "repair started";
    }

    /**
     * This is the inverse of findNetcdfFile. It reports true when no entry's relative path equals
     * the name, using String.equals on each path.
     */
    private static boolean isMissing(ExternalForecastMetaDataComplexType externalForecastMetaDataComplexType, String fileName){
        for (int i = 0; i < externalForecastMetaDataComplexType.getNetcdfCount(); i++) {
            if (externalForecastMetaDataComplexType.getNetcdf(i).getRelativeFilePath().equals(fileName)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void repair(File netcdfFile, String... args) throws Exception {
        // A file that disappeared since analysis is skipped without touching the metadata.
        if (!netcdfFile.exists()){
            return;
        }
        File metaDataFile = new File(netcdfFile.getParentFile(), "metaData.xml");
        status = "repairing file "+ metaDataFile.getAbsolutePath();
        ExternalForecastMetaDataComplexType metaDataComplexType;
        try (BufferedReader reader = new BufferedReader(new FileReader(metaDataFile))) {
                metaDataComplexType = (ExternalForecastMetaDataComplexType) ArchiveCastorUtils.unmarshal(reader, metaDataFile.getPath(),
                        ExternalForecastMetaDataComplexType.class);
                // An entry for this file already exists, for example from an earlier repair run.
                // Returning here skips the write, so repair can be repeated without adding
                // duplicates.
                if (!isMissing(metaDataComplexType, netcdfFile.getName())){
                    return;
                }
                // Area id, source id and creation time are copied from the first existing entry,
                // so the metadata must already list at least one NetCDF file.
                String areaId = metaDataComplexType.getNetcdf(0).getAreaId();
                String sourceId = metaDataComplexType.getNetcdf(0).getSourceId();
                ExternalForecastNetcdfComplexType externalForecastNetcdfComplexType = new ExternalForecastNetcdfComplexType();
                externalForecastNetcdfComplexType.setAreaId(areaId);
                externalForecastNetcdfComplexType.setSourceId(sourceId);
                externalForecastNetcdfComplexType.setRelativeFilePath(netcdfFile.getName());
                externalForecastNetcdfComplexType.setCreationTime(metaDataComplexType.getNetcdf(0).getCreationTime());
                externalForecastNetcdfComplexType.setTimeSeriesType(ArchiveTimeSeriesType.EXTERNALFORECAST);
                externalForecastNetcdfComplexType.setValueType(ValueType.SCALAR);
                // Start and end begin at opposite extremes, so the first time axis read replaces
                // both.
                long start = Long.MAX_VALUE, end = Long.MIN_VALUE, forecastTime;
                try (NetcdfFile dataSet  = NetcdfFile.open(netcdfFile.getAbsolutePath())) {
                    // Each key is a parameter id mapped to its location ids. Each key becomes one
                    // header below.
                    Map<String, Set<String>> parameterLocationMapping = HealthCheckerUtil.createTimeSeries(dataSet, null);
                    // Without parameters there is nothing to describe; returning skips the write
                    // and the metadata stays unchanged.
                    if (parameterLocationMapping.isEmpty()){
                        return;
                    }
                    for (Map.Entry<String, Set<String>> entry : parameterLocationMapping.entrySet()) {
                        ContentHeaderComplexType contentHeaderComplexType = new ContentHeaderComplexType();
                        contentHeaderComplexType.setParameterId(entry.getKey());
                        contentHeaderComplexType.setLocationId(entry.getValue().toArray(new String[entry.getValue().size()]));
                        // The ensemble id is always "main", matching the analysis rule that only
                        // files without ensemble ids are reported.
                        contentHeaderComplexType.setEnsembleId("main");
                        externalForecastNetcdfComplexType.addHeader(contentHeaderComplexType);
                    }
                    List<Variable> list = dataSet.getVariables();
                    for (Variable variable : list) {
                        // Variables without a time axis do not contribute to the span.
                        Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, dataSet);
                        if (timeVariable == null) {
                            continue;
                        }
                        // Only the first and last values of each time axis are compared, so the
                        // axes are treated as ascending. For example, axes [100, 200] and [50,
                        // 150] give start 50 and end 200.
                        long[] times = NetcdfUtils.readTimes(timeVariable);
                        if (start > times[0]) {
                            start = times[0];
                        }
                        if (end < times[times.length - 1]) {
                            end = times[times.length - 1];
                        }
                    }
                    // The forecast time is the first value of the "analysis_time" variable.
                    Variable variable = dataSet.findVariable("analysis_time");
                    forecastTime = NetcdfUtils.readTimes(variable)[0];
                }
                if (forecastTime == Long.MIN_VALUE) {
                    throw new Exception("Forecast time should not be Long.MIN_VALUE");
                }
                externalForecastNetcdfComplexType.setExternalForecastTime(ArchiveCastorUtils.createDateTime(forecastTime, TimeZoneUtils.GMT));
                externalForecastNetcdfComplexType.setEndTime(ArchiveCastorUtils.createDateTime(end, TimeZoneUtils.GMT));
                externalForecastNetcdfComplexType.setStartTime(ArchiveCastorUtils.createDateTime(start, TimeZoneUtils.GMT));
                // The new entry is appended after all existing entries.
                metaDataComplexType.addNetcdf(externalForecastNetcdfComplexType);
        }
        // This write is reached only when neither early return fired. The reader is closed by
        // then.
        ExternalForecastMetaDataWriter.writeXml(metaDataComplexType, metaDataFile);
    }

    @Override
    public void finishRepair() {
        status = "repair finished";
    }

    @Override
    public String getId() {
        return HEALTH_CHECK_ID;
    }

    @Override
    public String getDescription() {
        return "Search for orphan netcdf files (external forecasts)";
    }

    @Override
    public String getStatus() {
        return status;
    }
}
