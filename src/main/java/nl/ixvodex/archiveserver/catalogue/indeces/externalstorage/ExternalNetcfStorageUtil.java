package nl.ixvodex.archiveserver.catalogue.indeces.externalstorage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationAliasRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorage;
import nl.ixvodex.archiveserver.config.LocationAlias;
import nl.ixvodex.fews.castor.archive.types.NetcdfStorageTimeSeriesType;
import nl.ixvodex.netcdf.NetcdfUtils;
import nl.ixvodex.util.Box;

import ucar.ma2.Array;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.netcdf3.N3iosp;

/**
 * Catalogue helpers of the external NetCDF storage indices: the records of one file of one storage are found by its relative
 * path and the storage id (keyword fields relativePathNetcdfFile and externalStorageId in every netcdfstorage mapping).
 * The records of one CF NetCDF file are read from the storage's data folder, or for a THREDDS storage over HTTP (range requests)
 * from its file server URL.
 */
public final class ExternalNetcfStorageUtil {

    private ExternalNetcfStorageUtil() {
    }

    public static CatalogueQuery createCatalogueQuery(String relativeFile, String storageIdentifier) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("relativePathNetcdfFile", relativeFile);
        catalogueQuery.addTermFilter("externalStorageId", storageIdentifier);
        return catalogueQuery;
    }

    public static void deleteRecords(String relativePathNetcdfFile, String storageIdentifier, String type, String index, EmbeddedClient client) {
        client.deleteRecords(createCatalogueQuery(relativePathNetcdfFile, storageIdentifier), type, index);
    }

    /** Queues the records; the caller sends them with flushRequests() at the end of its run. */
    public static void insertRecords(String index, String type, EmbeddedClient client, List<NetcdfStorageMetaDataRecord> records) {
        records.forEach(record -> client.insertRecord(index, type, record));
    }

    /**
     * @return true when the records are of the file as it is now: same size and last modification time (for a THREDDS storage the
     * Content-Length and Last-Modified of the file server)
     */
    public static boolean dataSetIsHarvested(String relativeFile, List<NetcdfStorageMetaDataRecord> existingRecords, ExternalNetcdfStorage storage) throws IOException {
        if (existingRecords == null || existingRecords.isEmpty()) return false;
        long[] sizeAndTime = getSizeAndLastModified(relativeFile, storage);
        NetcdfStorageMetaDataRecord record = existingRecords.get(0);
        return record.getFileSize() == sizeAndTime[0] && record.getDataSetCreationTime() == sizeAndTime[1];
    }

    /**
     * One record per data variable (a numeric variable on a time coordinate) with its locations, parameter, ensemble, period and
     * forecast time; global attributes as record attributes (keys mapped through the storage's attribute settings, always excluded
     * ones left out); the locations, parameters and location aliases of the file.
     */
    public static NetcdfStorageNetcdfHarvestResult createExternalNetcdfStorageRecords(String relativeFile, ExternalNetcdfStorage storage, BiConsumer<Boolean, String> errorMessageConsumer) throws Exception {
        errorMessageConsumer.accept(false, String.format("Harvesting file %s of storage %s", relativeFile, storage.getId()));
        long[] sizeAndTime = getSizeAndLastModified(relativeFile, storage);
        long now = System.currentTimeMillis();
        String location = storage.getDataFolder() != null ? new File(storage.getDataFolder(), relativeFile).getAbsolutePath() : storage.getFileServerURL() + "/" + relativeFile;
        try (NetcdfFile netcdfFile = NetcdfFile.open(location)) {
            Map<String, String> globalAttributes = new LinkedHashMap<>();
            netcdfFile.getGlobalAttributes().forEach(attribute -> globalAttributes.put(attribute.getShortName(), getValue(attribute)));
            List<NetcdfStorageAttribute> attributes = new ArrayList<>();
            globalAttributes.forEach((name, value) -> {
                String key = storage.getAttributes().stream().filter(box -> box.getObject1().equals(name)).map(Box::getObject0).findFirst().orElse(name);
                if (!storage.isAlwaysExcludedAttribute(key)) attributes.add(new NetcdfStorageAttribute(key, value));
            });
            String moduleInstanceId = getMapped(globalAttributes, storage.getAttributeForModuleInstanceId(), "none");
            String areaId = getMapped(globalAttributes, storage.getAttributeForAreaId(), null);
            String sourceId = getMapped(globalAttributes, storage.getAttributeForSourceId(), null);
            long forecastTime = getForecastTime(netcdfFile, globalAttributes, storage.getForecastTimePattern());

            Variable stationVariable = NetcdfUtils.getTimeSeriesIdVariable(netcdfFile);
            String[] stationIds = NetcdfUtils.readStationIds(netcdfFile, stationVariable);
            Map<String, LocationRecord> locations = new LinkedHashMap<>();
            if (stationIds != null) {
                String[] names = readStrings(netcdfFile, findVariable(netcdfFile, "station_names", "station_name"), stationIds);
                float[] lats = readFloats(findVariable(netcdfFile, "lat", "latitude"), stationIds.length);
                float[] lons = readFloats(findVariable(netcdfFile, "lon", "longitude"), stationIds.length);
                for (int i = 0; i < stationIds.length; i++) {
                    locations.put(stationIds[i], new LocationRecord(stationIds[i], names[i], lats[i], lons[i], storage.getId(), now));
                }
            }

            List<Box<Variable, NetcdfStorageTimeSeriesHarvestResult>> series = new ArrayList<>();
            for (Variable variable : netcdfFile.getVariables()) {
                if (variable.isCoordinateVariable() || variable == stationVariable || !variable.getDataType().isNumeric()) continue;
                if (NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile) == null) continue;
                NetcdfStorageTimeSeriesHarvestResult timeSeries = createTimeSeries(netcdfFile, variable, stationVariable, stationIds, globalAttributes, storage);
                if (timeSeries == null) {
                    errorMessageConsumer.accept(true, String.format("Cannot determine parameter and location of variable %s in file %s", variable.getShortName(), relativeFile));
                    continue;
                }
                timeSeries.getLocationId().forEach(id -> locations.putIfAbsent(id, new LocationRecord(id, id, 0f, 0f, storage.getId(), now)));
                series.add(new Box<>(variable, timeSeries));
            }
            if (series.isEmpty()) throw new ExternalStorageException(String.format("No time series found in file %s of storage %s", relativeFile, storage.getId()));

            ArrayList<NetcdfStorageMetaDataRecord> records = new ArrayList<>();
            Map<String, ParameterRecord> parameters = new LinkedHashMap<>();
            for (Box<Variable, NetcdfStorageTimeSeriesHarvestResult> box : series) {
                Variable variable = box.getObject0();
                NetcdfStorageTimeSeriesHarvestResult timeSeries = box.getObject1();
                long[] times = NetcdfUtils.readTimes(NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile));
                long timeStep = getTimeStep(times);
                float scaleFactor = getFloat(variable, 1f, "scale_factor");
                float offSet = getFloat(variable, 0f, "add_offset");
                float missingValue = getFloat(variable, N3iosp.NC_FILL_FLOAT, "_FillValue", "missing_value");
                float weight = 1f / series.size();
                List<String> locationIds = new ArrayList<>(timeSeries.getLocationId());
                if (storage.getArchiveTimeSeriesType() == NetcdfStorageTimeSeriesType.OBSERVED) {
                    records.add(new NetcdfStorageObservedMetaDataRecord(relativeFile, storage.getId(), sourceId, areaId, moduleInstanceId, timeSeries.getParameterId(),
                            variable.getShortName(), locationIds, timeSeries.getEnsembleId(), times[0], times[times.length - 1], timeStep, times, scaleFactor, offSet,
                            missingValue, sizeAndTime[0], weight, attributes, sizeAndTime[1], now));
                } else {
                    records.add(new NetcdfStorageForecastMetaDataRecord(relativeFile, storage.getId(), sourceId, areaId, moduleInstanceId, timeSeries.getParameterId(),
                            variable.getShortName(), locationIds, timeSeries.getEnsembleId(), times[0], times[times.length - 1], timeStep, times, scaleFactor, offSet,
                            missingValue, sizeAndTime[0], weight, attributes, sizeAndTime[1], now, forecastTime));
                }
                String description = getString(variable, timeSeries.getParameterId(), "long_name", "standard_name");
                parameters.putIfAbsent(timeSeries.getParameterId(), new ParameterRecord(timeSeries.getParameterId(), getString(variable, "", "units"), description, now));
            }
            Set<LocationAliasRecord> aliases = new HashSet<>();
            for (LocationAlias locationAlias : storage.getLocationAliases()) {
                Variable aliasVariable = netcdfFile.findVariable(locationAlias.getNcVariable());
                if (aliasVariable == null || stationIds == null) continue;
                String[] values = NetcdfUtils.readStationIds(netcdfFile, aliasVariable);
                for (int i = 0; i < stationIds.length && i < values.length; i++) {
                    aliases.add(new LocationAliasRecord(stationIds[i], locationAlias.getLocationGroupIdentifier(), values[i], now));
                }
            }
            return new NetcdfStorageNetcdfHarvestResult(new ArrayList<>(locations.values()), new ArrayList<>(parameters.values()), aliases, records);
        }
    }

    /** Locations (the stations on the variable's station dimension, the one of a non-equidistant block, or the grid), parameter, ensemble. */
    private static NetcdfStorageTimeSeriesHarvestResult createTimeSeries(NetcdfFile netcdfFile, Variable variable, Variable stationVariable, String[] stationIds,
                                                                         Map<String, String> globalAttributes, ExternalNetcdfStorage storage) throws IOException {
        List<String> locationIds;
        String parameterId = ArchiveUtil.getParameter(variable, stationIds);
        if (NetcdfUtils.isNonEquidistant(variable)) {
            Box<String, String> locationAndParameter = NetcdfUtils.getLocationAndParameter(variable, stationIds);
            if (locationAndParameter == null) return null;
            locationIds = List.of(locationAndParameter.getObject0());
        } else if (stationVariable != null && variable.getDimensions().contains(stationVariable.getDimension(0))) {
            locationIds = Arrays.asList(stationIds);
        } else {
            String gridId = getMapped(globalAttributes, storage.getAttributeForGridId(), variable.getShortName());
            locationIds = List.of("none".equals(storage.getLayerLocationPrefix()) ? gridId : storage.getLayerLocationPrefix() + gridId);
        }
        List<String> ensembleMemberIds = new ArrayList<>();
        String ensembleId = getMapped(globalAttributes, storage.getAttributeForEnsembleId(), null);
        for (Dimension dimension : variable.getDimensions()) {
            Variable realization = netcdfFile.findVariable(dimension.getShortName());
            if (realization == null || !"realization".equals(getString(realization, dimension.getShortName(), "standard_name"))) continue;
            if (ensembleId == null) ensembleId = dimension.getShortName();
            ensembleMemberIds.addAll(Arrays.asList(NetcdfUtils.readStationIds(netcdfFile, realization)));
        }
        return new NetcdfStorageTimeSeriesHarvestResult(locationIds, parameterId, ensembleId, ensembleMemberIds);
    }

    /** analysis_time variable, else the global attribute analysis_time read with the pattern (GMT), else Long.MIN_VALUE. */
    private static long getForecastTime(NetcdfFile netcdfFile, Map<String, String> globalAttributes, String pattern) throws Exception {
        Variable analysisTime = netcdfFile.findVariable("analysis_time");
        if (analysisTime != null) return NetcdfUtils.readTimes(analysisTime)[0];
        if (pattern == null || !globalAttributes.containsKey("analysis_time")) return Long.MIN_VALUE;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(globalAttributes.get("analysis_time")).getTime();
    }

    /** The time between the times when they are equidistant, else 0. */
    private static long getTimeStep(long[] times) {
        if (times.length < 2) return 0;
        long step = times[1] - times[0];
        for (int i = 2; i < times.length; i++) {
            if (times[i] - times[i - 1] != step) return 0;
        }
        return step;
    }

    private static long[] getSizeAndLastModified(String relativeFile, ExternalNetcdfStorage storage) throws IOException {
        if (storage.getDataFolder() != null) {
            File file = new File(storage.getDataFolder(), relativeFile);
            return new long[]{file.length(), file.lastModified()};
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(storage.getFileServerURL() + "/" + relativeFile).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(connection.getURL() + ": HTTP " + connection.getResponseCode());
            return new long[]{connection.getContentLengthLong(), connection.getLastModified()};
        } finally {
            connection.disconnect();
        }
    }

    private static String getMapped(Map<String, String> globalAttributes, String attributeName, String defaultValue) {
        String value = attributeName == null ? null : globalAttributes.get(attributeName);
        return value == null ? defaultValue : value;
    }

    private static String getValue(Attribute attribute) {
        return attribute.isString() ? attribute.getStringValue() : String.valueOf(attribute.getNumericValue());
    }

    private static String getString(Variable variable, String defaultValue, String... attributeNames) {
        for (String name : attributeNames) {
            Attribute attribute = variable.findAttribute(name);
            if (attribute != null) return getValue(attribute);
        }
        return defaultValue;
    }

    private static float getFloat(Variable variable, float defaultValue, String... attributeNames) {
        for (String name : attributeNames) {
            Attribute attribute = variable.findAttribute(name);
            if (attribute != null && !attribute.isString()) return attribute.getNumericValue().floatValue();
        }
        return defaultValue;
    }

    private static Variable findVariable(NetcdfFile netcdfFile, String... names) {
        for (String name : names) {
            Variable variable = netcdfFile.findVariable(name);
            if (variable != null) return variable;
        }
        return null;
    }

    private static String[] readStrings(NetcdfFile netcdfFile, Variable variable, String[] defaultValues) throws IOException {
        String[] values = NetcdfUtils.readStationIds(netcdfFile, variable);
        return values != null && values.length == defaultValues.length ? values : defaultValues;
    }

    private static float[] readFloats(Variable variable, int length) throws IOException {
        float[] values = new float[length];
        if (variable == null) return values;
        Array array = variable.read();
        for (int i = 0; i < length && i < array.getSize(); i++) values[i] = array.getFloat(i);
        return values;
    }
}
