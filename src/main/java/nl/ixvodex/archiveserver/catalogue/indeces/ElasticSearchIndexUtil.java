/*
 * Turns archived NetCDF files into catalogue entries and supplies the Elasticsearch field mappings
 * those entries are indexed with. createMetaDataRecordFromNetcdfFile resolves the NetCDF file
 * named in the metadata and asks getTimeSeries for its series, which come from the cache or, on a
 * cache miss, from opening the file. createTimeSeries unmarshals the time-series-set XML carried
 * by each data variable, resolves station and parameter ids through getLocationIds and
 * getParameterId, and expands every set into TimeSeriesRecord objects through createTimeSeriesSet
 * and its two record builders. The mapping methods each return a fresh field-name-to-type map,
 * mostly of keyword fields.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.client.ElasticSearchUtil;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossings;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttribute;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.cache.OpenArchiveCacheFile;
import nl.ixvodex.fews.castor.TimeSeriesSetComplexType;
import nl.ixvodex.fews.castor.TimeSeriesSetComplexTypeChoice2;
import nl.ixvodex.fews.castor.TimeSeriesSetComplexTypeChoice4;
import nl.ixvodex.fews.castor.TimeSeriesSetsComplexType;
import nl.ixvodex.fews.common.config.CastorUtils;
import nl.ixvodex.fews.system.data.config.DataStoreCastorUtils;
import nl.ixvodex.fews.system.data.config.files.ConfigFile;
import nl.ixvodex.fews.system.data.config.region.TimeSteps;
import nl.ixvodex.fews.system.data.runs.EnsembleMember;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesType;
import nl.ixvodex.netcdf.NetcdfUtils;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.TripleBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exolab.castor.xml.Unmarshaller;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public final class ElasticSearchIndexUtil {
    static {
        // Castor is configured once, when the class loads, so the configuration is in place before
        // the first Unmarshaller.unmarshal call in createTimeSeries.
        CastorUtils.initCastorConfig();
    }

    private static final Logger log = LogManager.getLogger();

    /**
     * The class only has static members, and the private constructor stops it from being
     * instantiated.
     */
    private ElasticSearchIndexUtil() {
    }

    /**
     * Returns the records, the ensemble member ids and the global attributes of one NetCDF file. A
     * cache hit returns early, so the file is never opened. A missing file is logged and gives
     * empty results instead of an exception. The attribute list in that empty result is immutable,
     * so callers must not add to it. The NetCDF file is closed by try-with-resources on every exit
     * path, including when parsing throws.
     */
    public static TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>> getTimeSeries(File netcdfFile, File metaDataFile, NetcdfContent netcdfContent, boolean convertTimeSeriesTypes, OpenArchiveCacheFile openArchiveCacheFile) throws Exception {
        if (!netcdfFile.exists()) {
            log.error("Netcdf file " + netcdfFile + " was not found!");
            return new TripleBox<>(new ArrayList<>(), new HashSet<>(), Collections.emptyList());
        }

        // A non-null result is taken as a complete cache entry for this file and is returned
        // unchanged.
        TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>> readFromCacheFile = openArchiveCacheFile.tryToReadFromCacheFile(netcdfFile, metaDataFile);
        if (readFromCacheFile != null) {
            return readFromCacheFile;
        }
        try (NetcdfFile dataSet = NetcdfFile.open(netcdfFile.getAbsolutePath())) {

            Box<List<TimeSeriesRecord>, Set<String>> timeSeriesAndEnsembles = createTimeSeries(dataSet, netcdfContent, convertTimeSeriesTypes);

            List<TimeSeriesRecord> timeSeriesRecords = timeSeriesAndEnsembles.getObject0();
            ArrayList<OpenArchiveAttribute> openArchiveAttributes = new ArrayList<>();
            // Each global attribute is stored as its DODS name paired with its string value.
            dataSet.getGlobalAttributes().forEach(attribute -> {
                openArchiveAttributes.add(new OpenArchiveAttribute(attribute.getDODSName(), attribute.getStringValue()));
            });
            // The results go into the cache before they are returned, so a later call for the same
            // file can skip reading the NetCDF content.
            openArchiveCacheFile.addToCache(netcdfFile, timeSeriesRecords, timeSeriesAndEnsembles.getObject1(), openArchiveAttributes);
            return new TripleBox<>(timeSeriesRecords, timeSeriesAndEnsembles.getObject1(), openArchiveAttributes);
        }
    }


    /**
     * An explicit time step id wins. Otherwise the Castor time step definition is built into a
     * time step, with no predefined time steps, the GMT zone and no config file, and its encoded
     * form is used as the id.
     */
    private static String getEncodedId(TimeSeriesSetComplexType timeSeriesSetComplexType) throws Exception {
        if (timeSeriesSetComplexType.getTimeStep().getId() != null) {
            return timeSeriesSetComplexType.getTimeStep().getId();
        }
        return DataStoreCastorUtils.createTimeStepFromCastor(timeSeriesSetComplexType.getTimeStep(), TimeSteps.NONE, TimeZoneUtils.GMT, ConfigFile.NONE).getEncoded();
    }

    /**
     * Builds an observed metadata record for a single metadata file, or returns null after a
     * warning when the NetCDF file it references does not exist. The URL is resolved against
     * rootFolder, while both stored paths are made relative to dataFolder. Only the time series
     * from getTimeSeries are put into the record, so the ensemble ids and global attributes it
     * returns are discarded here.
     */
    static MetaDataRecord createMetaDataRecordFromNetcdfFile(NetcdfContent netcdfContent, File rootFolder, File metaDataFile, File dataFolder, boolean convertTimeSeriesTypes, OpenArchiveCacheFile openArchiveCacheFile) throws Exception {

        File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(metaDataFile, dataFolder);

        String areaId = netcdfContent.getAreaId();
        String sourceId = netcdfContent.getSourceId();
        long startTime = netcdfContent.getPeriod().getStartTime();
        long endTime = netcdfContent.getPeriod().getEndTime();
        String url = netcdfContent.getUrl();
        File netcdfFile = new File(rootFolder, url);
        if (!netcdfFile.exists()) {
            log.warn("Inconsistent metadata metaDataFile found! Metadata metaDataFile " + metaDataFile.getAbsolutePath() + " contains a reference to netcdf metaDataFile " + url + " but this metaDataFile is not found at " + netcdfFile.getAbsolutePath());
            return null;
        }
        File relativeFile = ArchiveUtil.getRelativeFile(netcdfFile, dataFolder);

        TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>> list = getTimeSeries(netcdfFile, metaDataFile, netcdfContent, convertTimeSeriesTypes, openArchiveCacheFile);
        // The indexing timestamp is rounded to whole seconds.
        long now = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());

        List<String> allCrossingIds = new ArrayList<>();
        List<ThresholdCrossings> crossings = netcdfContent.getTimeSeriesStatistics().getThresholdCrossings();
        // Threshold crossing ids are flattened in list order and duplicates are kept. For example,
        // [a,b] and [b] give [a,b,b].
        for (int i = 0; i < crossings.size(); i++) {
            List<String> crossingIds = crossings.get(i).getThresholdCrossingIds();
            allCrossingIds.addAll(crossingIds);
        }

        // The reported size adds both files together. For example, a 1000-byte NetCDF file with a
        // 200-byte metadata file gives 1200.
        long fileSize = netcdfFile.length() + metaDataFile.length();

        return new ObservedMetaDataRecord(netcdfContent.getValueType().getType(), areaId, allCrossingIds, sourceId, relativePathMetaDataFile.toString(), relativeFile.toString(), startTime, endTime, list.getValue0(), now, fileSize, netcdfContent.getCreationTime());
    }

    /**
     * Expands one time series set into records, once per module instance id. The placeholder id
     * "dummyModuleInstanceId" is skipped. Module instance sets and location sets are rejected with
     * a RuntimeException. The location set check only runs inside the loop, so a set whose module
     * ids are all placeholders returns an empty list without failing.
     */
    private static List<TimeSeriesRecord> createTimeSeriesSet(TimeSeriesSetComplexType timeSeriesSet, String[] archiveLocations, String archiveParameterId, boolean convertTimeSeriesTypes) throws Exception {
        if (timeSeriesSet.getTimeSeriesSetComplexTypeChoice().getModuleInstanceSetId() != null) {
            throw new RuntimeException("Moduleinstance set is not supported yet for the internal catalogue");
        }
        String[] moduleInstanceIds = timeSeriesSet.getTimeSeriesSetComplexTypeChoice().getModuleInstanceId();
        ArrayList<TimeSeriesRecord> timeSeriesList = new ArrayList<>();
        for (String moduleInstanceId : moduleInstanceIds) {
            if (TextUtils.equals("dummyModuleInstanceId", moduleInstanceId)) {
                continue;
            }
            TimeSeriesSetComplexTypeChoice2 timeSeriesSetComplexTypeChoice2 = timeSeriesSet.getTimeSeriesSetComplexTypeChoice2();
            if (timeSeriesSetComplexTypeChoice2.getLocationSetId() != null) {
                throw new RuntimeException("Unsupported timeserieset format detected!");
            }
            // The ensemble path is taken only when more than one ensemble member id is listed.
            // With zero or one id the set goes through the per-location path.
            if (timeSeriesSet.getTimeSeriesSetComplexTypeChoice4() != null && timeSeriesSet.getTimeSeriesSetComplexTypeChoice4().getEnsembleMemberId().length > 1) {
                ArrayList<TimeSeriesRecord> timeSeriesRecords = createTimeSeriesRecordFromEnsembleId(convertTimeSeriesTypes, timeSeriesSet, moduleInstanceId, "none", archiveLocations, archiveParameterId);
                timeSeriesList.addAll(timeSeriesRecords);
            } else {
                String[] locationIds = timeSeriesSetComplexTypeChoice2.getLocationId();
                for (int i = 0; i < locationIds.length; i++) {
                    String locationId = locationIds[i];
                    // A single archive location is shared by every location. Otherwise the
                    // locations are paired by index, so [A] with locations [L1,L2] gives A for
                    // both, and [A,B] gives L1 with A and L2 with B. In that case archiveLocations
                    // must be at least as long as locationIds.
                    TimeSeriesRecord timeSeriesRecord = createTimeSeriesRecordFromLocation(convertTimeSeriesTypes, timeSeriesSet, moduleInstanceId, locationId, archiveLocations.length == 1 ? archiveLocations[0] : archiveLocations[i], archiveParameterId);
                    if (timeSeriesRecord != null) {
                        timeSeriesList.add(timeSeriesRecord);
                    }
                }
            }
        }
        return timeSeriesList;
    }

    /**
     * When the file content declares exactly one parameter, that parameter is used. In every other
     * case, including an empty set, the parameter is derived from the variable and the station
     * ids.
     */
    public static String getParameterId(Variable variable, Set<String> archiveParameters, String[] stationIds) {
        if (archiveParameters.size() == 1) {
            return archiveParameters.iterator().next();
        }
        return ArchiveUtil.getParameter(variable, stationIds);
    }

    /**
     * Builds records for every data variable that carries time-series-set XML. The ensemble member
     * ids of all sets are gathered into one shared set, so duplicates across variables collapse. A
     * null netcdfContent is allowed: the parameters are then empty and the location ids come only
     * from the file itself or from the XML.
     */
    public static Box<List<TimeSeriesRecord>, Set<String>> createTimeSeries(NetcdfFile dataSet, NetcdfContent netcdfContent, boolean convertTimeSeriesTypes) throws Exception {
        ArrayList<TimeSeriesRecord> identifiers = new ArrayList<>();
        Set<String> ensembleIds = new HashSet<>();
        for (Variable variable : dataSet.getVariables()) {

            // Skip variables 'X', 'latitude','longitude', 'Y', 'T', 'stations' and 'comments'
            if (TextUtils.equals(variable.getFullName(), "T") ||
                    TextUtils.equals(variable.getFullName(), "latitude") ||
                    TextUtils.equals(variable.getFullName(), "longitude") ||
                    TextUtils.equals(variable.getFullName(), "Y") ||
                    TextUtils.equals(variable.getFullName(), "X") ||
                    TextUtils.equals(variable.getFullName(), "T") ||
                    TextUtils.equals(variable.getFullName(), "stations") ||
                    TextUtils.equals(variable.getFullName(), "comments")) {
                continue;
            }

            // A variable without time-series-set XML adds no records.
            String xml = ArchiveUtil.getTimeSeriesSetXml(variable);
            if (xml != null) {
                Set<String> parameters = netcdfContent != null ? netcdfContent.getParameters() : new HashSet<>();
                String[] stationIds = getLocationIds(variable, dataSet, netcdfContent, parameters);
                String parameterId = getParameterId(variable, parameters, stationIds);

                TimeSeriesSetsComplexType timeSeriesSetComplexType = (TimeSeriesSetsComplexType) Unmarshaller.unmarshal(TimeSeriesSetsComplexType.class, new StringReader(xml));
                // Fallback when no station ids were found: a single set gives all of its location
                // ids.
                if (stationIds == null && timeSeriesSetComplexType.getTimeSeriesSetCount() == 1) {
                    stationIds = timeSeriesSetComplexType.getTimeSeriesSet(0).getTimeSeriesSetComplexTypeChoice2().getLocationId();
                }
                // With several sets, or none, one station id is taken per set, namely the first
                // location id of each set. Zero sets give an empty array rather than null.
                if (stationIds == null && timeSeriesSetComplexType.getTimeSeriesSetCount() != 1) {
                    stationIds = new String[timeSeriesSetComplexType.getTimeSeriesSetCount()];
                    for (int i = 0; i < timeSeriesSetComplexType.getTimeSeriesSetCount(); i++) {
                        stationIds[i] = timeSeriesSetComplexType.getTimeSeriesSet(i).getTimeSeriesSetComplexTypeChoice2().getLocationId(0);
                    }
                }
                // Only the single-set fallback can still leave the ids null, and in that case the
                // variable is skipped.
                if (stationIds == null) {
                    continue;
                }
                for (int i = 0; i < timeSeriesSetComplexType.getTimeSeriesSetCount(); i++) {
                    // A single set receives the whole station id array. Set i of several receives
                    // only stationIds[i]. For example, with 3 sets and ids [S1,S2,S3], the second
                    // set gets [S2], so there must be at least as many station ids as sets.
                    String[] archiveLocations = timeSeriesSetComplexType.getTimeSeriesSetCount() == 1 ? stationIds : new String[]{stationIds[i]};
                    identifiers.addAll(createTimeSeriesSet(timeSeriesSetComplexType.getTimeSeriesSet(i), archiveLocations, parameterId, convertTimeSeriesTypes));
                }
                // Ensemble ids are gathered only after all records for this variable are built. If
                // building a record throws, none of this variable's ensemble ids are added.
                Arrays.stream(timeSeriesSetComplexType.getTimeSeriesSet()).forEach(set -> {
                    TimeSeriesSetComplexTypeChoice4 timeSeriesSetComplexTypeChoice4 = set.getTimeSeriesSetComplexTypeChoice4();
                    if (timeSeriesSetComplexTypeChoice4 == null) {
                        return;
                    }
                    if (timeSeriesSetComplexTypeChoice4.getEnsembleMemberId() == null) {
                        return;
                    }
                    Arrays.stream(timeSeriesSetComplexTypeChoice4.getEnsembleMemberId()).forEach(ensembleMemberId -> {
                        ensembleIds.add(ensembleMemberId);
                    });
                });
            }
        }
        return new Box<>(identifiers, ensembleIds);
    }

    /**
     * Resolves the location ids for a variable in a fixed order. A non-equidistant variable gets
     * the single location derived from it and the station ids, and throws when that location
     * cannot be derived. Next come the station ids read from the file. When there are none and no
     * content is given, the result is null. Otherwise the content's locations for the given
     * parameters are used, and only exactly one location is accepted; zero or several give null.
     */
    public static String[] getLocationIds(Variable variable, NetcdfFile dataSet, NetcdfContent netcdfContent, Set<String> parameters) throws Exception {
        // The station ids are read before the equidistance check because the non-equidistant
        // branch needs them too.
        Variable stationVariable = NetcdfUtils.getTimeSeriesIdVariable(dataSet);
        String[] stationIds = NetcdfUtils.readStationIds(dataSet, stationVariable);
        if (NetcdfUtils.isNonEquidistant(variable)) {
            Box<String, String> locationAndParameterBox = NetcdfUtils.getLocationAndParameter(variable, stationIds);
            if (locationAndParameterBox == null) {
                throw new RuntimeException("Cannot determine parameter and location for non-equidistant variable");
            }
            return new String[]{locationAndParameterBox.getObject0()};
        }
        if (stationIds != null) {
            return stationIds;
        }
        if (netcdfContent == null) {
            return null;
        }
        Set<String> locations = netcdfContent.getLocations(parameters.toArray(new String[parameters.size()]));
        if (locations.size() == 1) {
            return new String[]{locations.iterator().next()};
        }
        return null;
    }

    /**
     * Every field maps to the Elasticsearch keyword type, which is indexed for exact matching. All
     * four fields share the same inner map instance, so changing that map changes all of them.
     */
    public static Map<String, Map<String, String>> getExternalTimeSeriesMapping() {
        Map<String, String> stringMapping = new HashMap<>();
        stringMapping.putIfAbsent("type", "keyword");
        Map<String, Map<String, String>> timeSeriesFields = new HashMap<>();
        timeSeriesFields.putIfAbsent("parameterId", stringMapping);
        timeSeriesFields.putIfAbsent("locationId", stringMapping);
        timeSeriesFields.putIfAbsent("ensembleId", stringMapping);
        timeSeriesFields.putIfAbsent("ensembleMemberId", stringMapping);
        return timeSeriesFields;
    }

    /**
     * Both fields are keyword fields and share the same inner map instance.
     */
    public static Map<String, Map<String, String>> getAttributesMapping() {
        Map<String, String> stringMapping = new HashMap<>();
        stringMapping.putIfAbsent("type", "keyword");
        Map<String, Map<String, String>> attributeFields = new HashMap<>();
        attributeFields.putIfAbsent("key", stringMapping);
        attributeFields.putIfAbsent("value", stringMapping);
        return attributeFields;
    }


    /**
     * dispatchTime is indexed as a long and every other field as a keyword. The keyword fields
     * share one inner map instance.
     */
    public static Map<String, Map<String, String>> getWhatIfScenarioMapping() {
        Map<String, String> stringMapping = new HashMap<>();
        stringMapping.putIfAbsent("type", "keyword");
        Map<String, String> longMapping = new HashMap<>();
        longMapping.putIfAbsent("type", "long");
        Map<String, Map<String, String>> timeSeriesFields = new HashMap<>();
        timeSeriesFields.putIfAbsent("id", stringMapping);
        timeSeriesFields.putIfAbsent("name", stringMapping);
        timeSeriesFields.putIfAbsent("userId", stringMapping);
        timeSeriesFields.putIfAbsent("archiveParameterId", stringMapping);
        timeSeriesFields.putIfAbsent("dispatchTime", longMapping);
        timeSeriesFields.putIfAbsent("templateId", stringMapping);
        timeSeriesFields.putIfAbsent("whatIfIds", stringMapping);
        timeSeriesFields.putIfAbsent("workflowId", stringMapping);
        return timeSeriesFields;
    }

    /**
     * timeSeriesType is the only integer field and the others are keywords. The record builders
     * below fill that field with either the archive-converted type or the type's int id.
     */
    public static Map<String, Map<String, String>> getTimeSeriesMapping() {
        Map<String, String> stringMapping = new HashMap<>();
        stringMapping.putIfAbsent("type", "keyword");
        Map<String, String> intMapping = new HashMap<>();
        intMapping.putIfAbsent("type", "integer");
        Map<String, Map<String, String>> timeSeriesFields = new HashMap<>();
        timeSeriesFields.putIfAbsent("locationId", stringMapping);
        timeSeriesFields.putIfAbsent("archiveLocationId", stringMapping);
        timeSeriesFields.putIfAbsent("parameterId", stringMapping);
        timeSeriesFields.putIfAbsent("archiveParameterId", stringMapping);
        timeSeriesFields.putIfAbsent("moduleInstanceId", stringMapping);
        timeSeriesFields.putIfAbsent("timeStepId", stringMapping);
        timeSeriesFields.putIfAbsent("qualifierIds", stringMapping);
        timeSeriesFields.putIfAbsent("ensembleId", stringMapping);
        timeSeriesFields.putIfAbsent("ensembleMemberId", stringMapping);
        timeSeriesFields.putIfAbsent("timeSeriesType", intMapping);
        return timeSeriesFields;
    }


    /**
     * Builds one record per location of the set, skipping the "dummyLocationId" placeholder. The
     * archive location is always taken by index, so archiveLocations must be at least as long as
     * the set's location list, even when it holds a single entry.
     */
    private static ArrayList<TimeSeriesRecord> createTimeSeriesRecordFromEnsembleId(boolean convertTimeSeriesType, TimeSeriesSetComplexType timeSeriesSetComplexType, String moduleInstanceId, String ensembleMemberId, String[] archiveLocations, String archiveParameterId) throws Exception {
        ArrayList<TimeSeriesRecord> list = new ArrayList<>();
        String parameterId = timeSeriesSetComplexType.getParameterId();
        String[] qualifierIds = timeSeriesSetComplexType.getQualifierId();
        String qualifierIdentifier = ElasticSearchUtil.createQualifiersIdentifiers(qualifierIds);
        // A missing ensemble id, or one equal to the main ensemble's id, is stored as "none", so
        // main-run series all share one value.
        String ensembleId = timeSeriesSetComplexType.getEnsembleId() != null && !timeSeriesSetComplexType.getEnsembleId().equals(EnsembleMember.MAIN.getEnsembleId()) ? timeSeriesSetComplexType.getEnsembleId() : "none";
        String encodedTimeStepId = getEncodedId(timeSeriesSetComplexType);
        TimeSeriesType timeSeriesType = TimeSeriesType.get(timeSeriesSetComplexType.getTimeSeriesType());
        String[] locationList = timeSeriesSetComplexType.getTimeSeriesSetComplexTypeChoice2().getLocationId();
        for (int i = 0; i < locationList.length; i++) {
            String locationId = locationList[i];
            String archiveLocation = archiveLocations[i];
            if (!TextUtils.equals(locationId, "dummyLocationId")) {
                // When conversion is requested, the type is mapped by its name through the archive
                // type conversion. Otherwise the type's own int id is stored.
                TimeSeriesRecord record = new TimeSeriesRecord(locationId, archiveLocation, parameterId, archiveParameterId, moduleInstanceId, encodedTimeStepId, qualifierIdentifier, ensembleId,
                        ensembleMemberId, convertTimeSeriesType ? ElasticSearchUtil.getArchiveTimeSeriesType(timeSeriesType.toString()) : timeSeriesType.getIntId());
                list.add(record);
            }
        }

        return list;
    }

    /**
     * Builds a record for one location and returns null for the "dummyLocationId" placeholder. The
     * ensemble id is derived as in the ensemble builder, and the ensemble member id is always
     * "none".
     */
    private static TimeSeriesRecord createTimeSeriesRecordFromLocation(boolean convertTimeSeries, TimeSeriesSetComplexType timeSeriesSetComplexType, String moduleInstanceId, String locationId, String archiveLocation, String archiveParameterId) throws Exception {
        String parameterId = timeSeriesSetComplexType.getParameterId();
        String[] qualifierIds = timeSeriesSetComplexType.getQualifierId();
        String qualifierIdentifier = ElasticSearchUtil.createQualifiersIdentifiers(qualifierIds);
        String ensembleId = timeSeriesSetComplexType.getEnsembleId() != null && !timeSeriesSetComplexType.getEnsembleId().equals(EnsembleMember.MAIN.getEnsembleId()) ? timeSeriesSetComplexType.getEnsembleId() : "none";
        if (TextUtils.equals(locationId, "dummyLocationId")) {
            return null;
        }
        // The time step id and the type lookup are only evaluated for real locations, after the
        // placeholder check.
        String encodedTimeStepId = getEncodedId(timeSeriesSetComplexType);
        TimeSeriesType timeSeriesType = TimeSeriesType.get(timeSeriesSetComplexType.getTimeSeriesType());

        return new TimeSeriesRecord(locationId, archiveLocation, parameterId, archiveParameterId, moduleInstanceId, encodedTimeStepId, qualifierIdentifier, ensembleId, "none",
                convertTimeSeries ? ElasticSearchUtil.getArchiveTimeSeriesType(timeSeriesType.toString()) : timeSeriesType.getIntId());
    }
}
