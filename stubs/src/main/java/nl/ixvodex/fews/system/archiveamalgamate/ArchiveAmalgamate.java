// Stand-in for the maker's library class nl.ixvodex.fews.system.archiveamalgamate.ArchiveAmalgamate: merges the observed data sets of an area per period.
package nl.ixvodex.fews.system.archiveamalgamate;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.StatisticsComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdCrossingsComplexType;
import nl.ixvodex.fews.system.data.DataStoreException;
import nl.ixvodex.netcdf.NetcdfUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.function.BiFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.time.CalendarDateUnit;

public class ArchiveAmalgamate {

    private static final Logger log = LogManager.getLogger();
    private static final String AMALGAMATED_FOLDER = "observed_amalgamated";

    private volatile String status = "idle";

    public String getStatus() {
        return status;
    }

    /**
     * Per area and period: the observed data sets of the catalogue (getObservedData) that start in the period are merged into one data set
     * <data>/<yyyy>/<MM>/<area>/<day of the period start>/observed_amalgamated when there are two or more and they hold the same NetCDF
     * file names, with the same variables and stations in each: one NetCDF-3 file per file name with the union of their times (at a time
     * in more than one, the values of the data set created last), and a metaData.xml for them. The inputs are removed afterwards.
     * Data sets that differ are left alone; this stand-in does not merge those, also not with allowMerge. The last argument is not
     * used (the archive server passes null).
     */
    public void amalgamate(BiFunction<Period, String, List<ObservedMetaDataRecord>, Exception> getObservedData, String dataFolderPath, boolean allowMerge,
                           Map<String, Period[]> periodsPerArea, Set<String> sourceIds) throws IOException, DataStoreException {
        File dataFolder = new File(dataFolderPath);
        if (!dataFolder.isDirectory()) throw new IOException("Data folder " + dataFolder + " does not exist");
        if (allowMerge) log.warn("allowMerge: data sets that differ are not merged by this amalgamate, they are left alone");
        int merged = 0;
        int skipped = 0;
        for (Map.Entry<String, Period[]> entry : periodsPerArea.entrySet()) {
            String areaId = entry.getKey();
            for (Period period : entry.getValue()) {
                List<ObservedMetaDataRecord> records;
                try {
                    records = getObservedData.apply(period, areaId);
                } catch (Exception e) {
                    throw new DataStoreException("Can not read the observed data sets of area " + areaId + " from the catalogue: " + e.getMessage(), e);
                }
                List<File> metaDataFiles = getDataSets(records, period, dataFolder);
                if (metaDataFiles.size() < 2) continue;
                status = "area " + areaId + ": merging " + metaDataFiles.size() + " data sets from " + period;
                File target = getTargetFolder(dataFolder, areaId, period.getStartTime());
                File tmpFolder = new File(target.getParentFile(), target.getName() + ".tmp");
                try {
                    if (merge(metaDataFiles, target, tmpFolder)) {
                        merged++;
                    } else {
                        skipped++;
                    }
                } catch (IOException | InvalidRangeException | RuntimeException e) {
                    log.error("Amalgamate of area " + areaId + " from " + period + " failed, its data sets are left as they were", e);
                    FileUtils.deleteIfExists(tmpFolder);
                    skipped++;
                }
            }
        }
        status = "finished: " + merged + " periods amalgamated, " + skipped + " skipped";
        log.info(status);
    }

    /**
     * The metaData.xml files of the data sets that start in the period and still exist, the oldest data set first.
     */
    private static List<File> getDataSets(List<ObservedMetaDataRecord> records, Period period, File dataFolder) {
        List<ObservedMetaDataRecord> sorted = new ArrayList<>(records);
        sorted.sort(Comparator.comparingLong(ObservedMetaDataRecord::getDataSetCreationTime));
        Set<File> files = new LinkedHashSet<>();
        for (ObservedMetaDataRecord record : sorted) {
            if (record.getStartTime() < period.getStartTime() || record.getStartTime() > period.getEndTime()) continue;
            File file = new File(dataFolder, record.getRelativePathMetaDataFile());
            if (file.exists()) files.add(file);
        }
        return new ArrayList<>(files);
    }

    private static File getTargetFolder(File dataFolder, String areaId, long time) {
        java.util.Calendar calendar = java.util.Calendar.getInstance(TimeZoneUtils.GMT);
        calendar.setTimeInMillis(time);
        String month = String.format("%d/%02d", calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH) + 1);
        return new File(dataFolder, month + "/" + areaId + "/" + calendar.get(java.util.Calendar.DAY_OF_MONTH) + "/" + AMALGAMATED_FOLDER);
    }

    /**
     * Writes the merged data set into tmpFolder and moves it to target, then removes the inputs. False, and nothing changed, when the
     * data sets differ.
     */
    private boolean merge(List<File> metaDataFiles, File target, File tmpFolder) throws IOException, InvalidRangeException {
        List<NetcdfMetaDataComplexType> metaDatas = new ArrayList<>();
        for (File file : metaDataFiles) metaDatas.add((NetcdfMetaDataComplexType) ArchiveCastorUtils.unmarshal(file, NetcdfMetaDataComplexType.class));
        File targetMetaData = new File(target, "metaData.xml");
        if (target.exists() && !metaDataFiles.contains(targetMetaData)) {
            status = target + " exists but is not in the catalogue, harvest first";
            log.warn(status);
            return false;
        }
        // the NetCDF files per file name, in the order of the data sets
        NetcdfMetaDataComplexType newest = metaDatas.get(metaDatas.size() - 1);
        Map<String, ObservedNetcdfComplexType> newestPerName = new LinkedHashMap<>();
        Map<String, List<File>> filesPerName = new LinkedHashMap<>();
        for (ObservedNetcdfComplexType netcdf : newest.getNetcdf()) {
            newestPerName.put(new File(netcdf.getRelativeFilePath()).getName(), netcdf);
            filesPerName.put(new File(netcdf.getRelativeFilePath()).getName(), new ArrayList<>());
        }
        for (int i = 0; i < metaDatas.size(); i++) {
            if (metaDatas.get(i).getNetcdfCount() != filesPerName.size()) return differs(metaDataFiles, "other NetCDF files");
            for (ObservedNetcdfComplexType netcdf : metaDatas.get(i).getNetcdf()) {
                String name = new File(netcdf.getRelativeFilePath()).getName();
                if (!filesPerName.containsKey(name) || !Objects.equals(netcdf.getSourceId(), newestPerName.get(name).getSourceId())) {
                    return differs(metaDataFiles, "other NetCDF files or sources");
                }
                filesPerName.get(name).add(new File(metaDataFiles.get(i).getParentFile(), netcdf.getRelativeFilePath()));
            }
        }
        for (Map.Entry<String, List<File>> entry : filesPerName.entrySet()) {
            if (!sameLayout(entry.getValue())) return differs(metaDataFiles, "other variables or stations in " + entry.getKey());
        }

        FileUtils.deleteIfExists(tmpFolder);
        Files.createDirectories(tmpFolder.toPath());
        for (ObservedNetcdfComplexType netcdf : newest.getNetcdf()) {
            String name = new File(netcdf.getRelativeFilePath()).getName();
            long[] period = mergeNetcdf(filesPerName.get(name), new File(tmpFolder, name));
            netcdf.setRelativeFilePath(name);
            netcdf.setCreationTime(ArchiveCastorUtils.createDateTime(System.currentTimeMillis(), TimeZoneUtils.GMT));
            netcdf.setStartTime(ArchiveCastorUtils.createDateTime(period[0], TimeZoneUtils.GMT));
            netcdf.setEndTime(ArchiveCastorUtils.createDateTime(period[1], TimeZoneUtils.GMT));
            StatisticsComplexType statistics = new StatisticsComplexType();
            for (NetcdfMetaDataComplexType metaData : metaDatas) {
                for (ObservedNetcdfComplexType input : metaData.getNetcdf()) {
                    if (!new File(input.getRelativeFilePath()).getName().equals(name) || input.getStatistics() == null) continue;
                    for (ThresholdCrossingsComplexType crossings : input.getStatistics().getThresholdCrossings()) statistics.addThresholdCrossings(crossings);
                }
            }
            netcdf.setStatistics(statistics.getThresholdCrossingsCount() == 0 ? null : statistics);
        }
        File tmpMetaData = new File(tmpFolder, "metaData.xml");
        try (Writer writer = Files.newBufferedWriter(tmpMetaData.toPath())) {
            ArchiveCastorUtils.marshal(writer, tmpMetaData.getPath(), newest, "netcdfMetaData", "netcdfMetaData.xsd");
        }

        // the merged data set in place (replacing the files of the target when it was one of the inputs), then the other inputs removed
        if (target.exists()) {
            for (File file : tmpFolder.listFiles()) FileUtils.move(file, new File(target, file.getName()), StandardCopyOption.REPLACE_EXISTING);
            FileUtils.delete(tmpFolder);
        } else {
            FileUtils.move(tmpFolder, target);
        }
        File areaFolder = target.getParentFile().getParentFile();
        for (int i = 0; i < metaDataFiles.size(); i++) {
            File metaDataFile = metaDataFiles.get(i);
            if (metaDataFile.equals(targetMetaData)) continue;
            for (ObservedNetcdfComplexType netcdf : metaDatas.get(i).getNetcdf()) FileUtils.deleteIfExists(new File(metaDataFile.getParentFile(), netcdf.getRelativeFilePath()));
            FileUtils.deleteIfExists(metaDataFile);
            for (File folder = metaDataFile.getParentFile(); !folder.equals(areaFolder) && folder.getParentFile() != null; folder = folder.getParentFile()) {
                if (!FileUtils.tryDelete(folder)) break;
            }
        }
        log.info("Amalgamated " + metaDataFiles.size() + " data sets into " + target);
        return true;
    }

    private boolean differs(List<File> metaDataFiles, String what) {
        status = "left alone: " + metaDataFiles.size() + " data sets from " + metaDataFiles.get(0).getParent() + " on, they hold " + what;
        log.info(status);
        return false;
    }

    /**
     * True when the NetCDF files hold the same variables, with the same dimension names, the time dimension first, and the same stations.
     */
    private static boolean sameLayout(List<File> files) throws IOException {
        String layout = null;
        for (File file : files) {
            try (NetcdfFile netcdf = NetcdfFile.open(file.getPath())) {
                Dimension time = getTimeVariable(netcdf).getDimension(0);
                StringBuilder builder = new StringBuilder();
                for (Variable variable : netcdf.getVariables()) {
                    if (variable.getDimensions().indexOf(time) > 0) return false;
                    builder.append(variable.getShortName()).append(variable.getDimensionsString()).append(';');
                }
                builder.append(Arrays.toString(NetcdfUtils.readStationIds(netcdf, NetcdfUtils.getTimeSeriesIdVariable(netcdf))));
                if (layout != null && !layout.equals(builder.toString())) return false;
                layout = builder.toString();
            }
        }
        return true;
    }

    private static Variable getTimeVariable(NetcdfFile netcdf) throws IOException {
        for (Variable variable : netcdf.getVariables()) {
            Variable time = NetcdfUtils.getTimeVariableForVariable(variable, netcdf);
            if (time != null) return time;
        }
        throw new IOException(netcdf.getLocation() + " has no time series");
    }

    /**
     * Writes one NetCDF-3 file holding the union of the times of the inputs, the values of a later input replacing those of an earlier
     * one at the same time; everything without time, and the attributes, from the last input. Returns the first and last time.
     */
    private static long[] mergeNetcdf(List<File> inputs, File output) throws IOException, InvalidRangeException {
        List<NetcdfFile> files = new ArrayList<>();
        try {
            for (File input : inputs) files.add(NetcdfFile.open(input.getPath()));
            NetcdfFile last = files.get(files.size() - 1);
            Variable lastTime = getTimeVariable(last);
            String timeDimension = lastTime.getDimension(0).getShortName();
            List<long[]> inputTimes = new ArrayList<>();
            TreeSet<Long> union = new TreeSet<>();
            for (NetcdfFile file : files) {
                long[] times = NetcdfUtils.readTimes(getTimeVariable(file));
                inputTimes.add(times);
                for (long time : times) union.add(time);
            }
            List<Long> times = new ArrayList<>(union);

            NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, output.getPath());
            try {
                for (Dimension dimension : last.getDimensions()) {
                    writer.addDimension(null, dimension.getShortName(), dimension.getShortName().equals(timeDimension) ? times.size() : dimension.getLength());
                }
                for (Attribute attribute : last.getGlobalAttributes()) writer.addGroupAttribute(null, attribute);
                List<Variable> newVariables = new ArrayList<>();
                for (Variable variable : last.getVariables()) {
                    Variable newVariable = writer.addVariable(null, variable.getShortName(), variable.getDataType(), variable.getDimensionsString());
                    for (Attribute attribute : variable.getAttributes()) writer.addVariableAttribute(newVariable, attribute);
                    newVariables.add(newVariable);
                }
                writer.create();
                for (int v = 0; v < newVariables.size(); v++) {
                    Variable variable = last.getVariables().get(v);
                    Variable newVariable = newVariables.get(v);
                    if (variable.getShortName().equals(lastTime.getShortName())) {
                        Attribute calendar = variable.findAttribute("calendar");
                        CalendarDateUnit unit = CalendarDateUnit.of(calendar == null ? null : calendar.getStringValue(), variable.getUnitsString());
                        Array values = Array.factory(variable.getDataType(), new int[]{times.size()});
                        for (int i = 0; i < times.size(); i++) {
                            values.setDouble(i, (times.get(i) - unit.getBaseCalendarDate().getMillis()) / unit.getTimeUnit().getValueInMillisecs());
                        }
                        writer.write(newVariable, values);
                    } else if (variable.getRank() > 0 && variable.getDimension(0).getShortName().equals(timeDimension)) {
                        int[] shape = newVariable.getShape();
                        int rowSize = (int) (newVariable.getSize() / times.size());
                        Array values = Array.factory(variable.getDataType(), shape);
                        for (int f = 0; f < files.size(); f++) {
                            Array input = files.get(f).getVariables().get(v).read();
                            long[] fileTimes = inputTimes.get(f);
                            for (int i = 0; i < fileTimes.length; i++) {
                                Array.arraycopy(input, i * rowSize, values, Collections.binarySearch(times, fileTimes[i]) * rowSize, rowSize);
                            }
                        }
                        writer.write(newVariable, values);
                    } else {
                        writer.write(newVariable, variable.read());
                    }
                }
            } finally {
                writer.close();
            }
            return new long[]{times.get(0), times.get(times.size() - 1)};
        } finally {
            for (NetcdfFile file : files) file.close();
        }
    }
}
