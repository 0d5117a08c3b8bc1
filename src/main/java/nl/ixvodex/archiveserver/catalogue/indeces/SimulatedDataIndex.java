/*
 * Indexes one archived simulation data set, as described by its metadata file, into two
 * Elasticsearch indices that use the same mapping. insertRecord reads the run info next to the
 * metadata file and turns the referenced modifiers, states, reports, netcdf files and what-if
 * scenario into paths relative to the data folder. It stops early, writing nothing, when all of
 * these are empty. When forecast time series indexing is on and the data set is small enough, it
 * reads each netcdf file through a cache and writes one seamless record per parameter per file. It
 * always ends with one summary record in the main index, carrying only whitelisted attributes.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttribute;
import nl.ixvodex.archive.util.metadata.simulation.SimulatedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.simulation.SimulationMetaData;
import nl.ixvodex.archive.util.metadata.simulation.WhatIfMetaDataRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.archive.util.runinfo.ArchiveRunInfo;
import nl.ixvodex.archive.util.runinfo.ArchiveRunInfoReader;
import nl.ixvodex.archiveserver.catalogue.indeces.cache.OpenArchiveCacheFile;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;
import nl.ixvodex.fews.system.data.DataStoreException;
import nl.ixvodex.fews.system.data.runs.WhatIf;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertyType;
import nl.ixvodex.util.TripleBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * The arrays returned by getIndexName, getTypeNames and getMappings are in the same order, so
 * index i is paired with type i and mapping i.
 */
public class SimulatedDataIndex implements MetaDataIndex<SimulationMetaData> {

	private static final Logger log = LogManager.getLogger();

	/**
	 * Target for every record write; receives both the seamless records and the summary record.
	 */
	private final EmbeddedClient client;
	/**
	 * Base folder against which every stored path is made relative, and from which the what-if
	 * scenario path is relativised.
	 */
	private final File dataFolder;
	/**
	 * Only passed to OpenArchiveCacheFile, which caches netcdf time series reads between harvests.
	 */
	private final File cacheFolder;
	/**
	 * Whitelist of attribute keys; any attribute whose key is not in it is dropped from the
	 * summary record.
	 */
	private final Set<String> searchAttributes;
	/**
	 * When false, no netcdf file is opened and the seamless index gets no records.
	 */
	private final boolean indexForecastTimeSeries;
	
	private static final String INDEX = "simulatedmetadata";
	private static final String SEAMLESS_INTEGRATION_INDEX = "simulatedmetadata_seamless";
	private static final String TYPE = "search";
	private static final String SEAMLESS_INTEGRATION_TYPE = "seamless_integration_search";

	public SimulatedDataIndex(EmbeddedClient client, File dataFolder, File cacheFolder, Set<String> searchAttributes, boolean indexForecastTimeSeries) {
		this.client = client;
		this.dataFolder = dataFolder;
		this.cacheFolder = cacheFolder;
		// Stores a read-only view of the caller's set, not a copy, so later changes the caller
		// makes are still seen.
		this.searchAttributes = Collections.unmodifiableSet(searchAttributes);
		this.indexForecastTimeSeries = indexForecastTimeSeries;
	}

	@Override
	public String[] getIndexName() {
		return new String[]{INDEX, SEAMLESS_INTEGRATION_INDEX};
	}

	@Override
	public String[] getTypeNames() {
		return new String[]{TYPE, SEAMLESS_INTEGRATION_TYPE};
	}

	@Override
	public XContentBuilder[] getMappings() throws IOException {
		// Both types get an identical mapping; only the top-level type name differs.
		return new XContentBuilder[]{createContentBuilderSimulatedDataSetType(TYPE), createContentBuilderSimulatedDataSetType(SEAMLESS_INTEGRATION_TYPE)};
	}

	/**
	 * Keyword fields are matched exactly rather than tokenised, and the nested fields let each
	 * attribute, time series or what-if object be queried as its own unit, so a key and value from
	 * different attributes cannot combine into a false match.
	 */
	private static XContentBuilder createContentBuilderSimulatedDataSetType(String type) throws IOException {
		return XContentFactory.jsonBuilder().startObject()
				.startObject(type)
				.startObject("properties")
				.startObject("areaId").field("type", "keyword").endObject()
				.startObject("userId").field("type", "keyword").endObject()
				.startObject("taskRunId").field("type", "keyword").endObject()
				.startObject("sourceId").field("type", "keyword").endObject()
				.startObject("workflowId").field("type", "keyword").endObject()
				.startObject("relativePathMetaDataFile").field("type", "keyword").endObject()
				.startObject("netcdfFiles").field("type", "keyword").endObject()
				.startObject("ensembleMembers").field("type", "keyword").endObject()
				.startObject("reports").field("type", "keyword").endObject()
				.startObject("modifiers").field("type", "keyword").endObject()
				.startObject("states").field("type", "keyword").endObject()
				.startObject("timeZero").field("type", "long").endObject()
				.startObject("dispatchTime").field("type", "long").endObject()
				.startObject("startTime").field("type", "long").endObject()
				.startObject("attributes").field("type", "nested").field("properties", ElasticSearchIndexUtil.getAttributesMapping()).endObject()
				.startObject("endTime").field("type", "long").endObject()
				.startObject("fileSize").field("type", "long").endObject()
				.startObject("timeSeries").field("type", "nested").field("properties", ElasticSearchIndexUtil.getTimeSeriesMapping()).endObject()
				.startObject("whatIfScenario").field("type", "nested").field("properties", ElasticSearchIndexUtil.getWhatIfScenarioMapping()).endObject()
				.startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
				.startObject("dataSetCreationTime").field("type", "long").endObject()
				.endObject()
				.endObject()
				.endObject();
	}

	/**
	 * Builds the JSON document for the summary record by hand, following the mapping above;
	 * seamless records are handed to the client as record objects instead.
	 */
	private static XContentBuilder createContentBuilder(SimulatedMetaDataRecord simulatedMetaDataRecord) throws IOException {
		XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();
		xContentBuilder = xContentBuilder.field("areaId", simulatedMetaDataRecord.getAreaId());
		xContentBuilder = xContentBuilder.field("userId", simulatedMetaDataRecord.getUserId());
		// Keyword fields accept arrays, so a data set with several sources stores all of them in
		// one sourceId field.
		xContentBuilder = xContentBuilder.array("sourceId", simulatedMetaDataRecord.getSourceId().toArray(new String[simulatedMetaDataRecord.getSourceId().size()]));
		xContentBuilder = xContentBuilder.field("taskRunId", simulatedMetaDataRecord.getTaskRunId()).field("workflowId", simulatedMetaDataRecord.getWorkflowId());
		xContentBuilder = xContentBuilder.field("relativePathMetaDataFile", simulatedMetaDataRecord.getRelativePathMetaDataFile())
				.field("timeZero", simulatedMetaDataRecord.getTimeZero());
		xContentBuilder = xContentBuilder.field("dispatchTime", simulatedMetaDataRecord.getDispatchTime())
				.field("startTime", simulatedMetaDataRecord.getStartTime());
		xContentBuilder = xContentBuilder.field("endTime", simulatedMetaDataRecord.getEndTime())
				.field("fileSize", simulatedMetaDataRecord.getFileSize());
		xContentBuilder = xContentBuilder.field("elasticSearchRecordCreationTime", simulatedMetaDataRecord.getElasticSearchRecordCreationTime())
				.field("dataSetCreationTime", simulatedMetaDataRecord.getDataSetCreationTime());
		// Each attribute becomes a key/value object in the nested attributes array; an empty
		// attribute collection yields an empty array, not a missing field.
		xContentBuilder = xContentBuilder.startArray("attributes");
		for (OpenArchiveAttribute attribute : simulatedMetaDataRecord.getAttributes()) {
			xContentBuilder = xContentBuilder.startObject().field("key", attribute.getKey());
			xContentBuilder = xContentBuilder.field("value", attribute.getValue());
			xContentBuilder.endObject();
		}
		xContentBuilder = xContentBuilder.endArray();

		// For the summary record built by insertRecord this list is always empty, so the array is
		// written as [].
		xContentBuilder = xContentBuilder.startArray("timeSeries");
		List<TimeSeriesRecord> timeSeriesRecords = simulatedMetaDataRecord.getTimeSeries();
		for (int i = 0; i < timeSeriesRecords.size(); i++) {
			TimeSeriesRecord seriesRecord = timeSeriesRecords.get(i);
			xContentBuilder = xContentBuilder.startObject().field("locationId", seriesRecord.getLocationId());
			xContentBuilder = xContentBuilder.field("parameterId", seriesRecord.getParameterId());
			xContentBuilder = xContentBuilder.field("moduleInstanceId", seriesRecord.getModuleInstanceId());
			xContentBuilder = xContentBuilder.field("qualifierIds", seriesRecord.getQualifierIds());
			xContentBuilder = xContentBuilder.field("ensembleId", seriesRecord.getEnsembleId());
			xContentBuilder = xContentBuilder.field("ensembleMemberId", seriesRecord.getEnsembleMemberId());
			xContentBuilder = xContentBuilder.field("timeSeriesType", seriesRecord.getTimeSeriesType());
			xContentBuilder = xContentBuilder.field("timeStepId", seriesRecord.getTimeStepId());
			xContentBuilder = xContentBuilder.endObject();
		}
		xContentBuilder = xContentBuilder.endArray();

		xContentBuilder = xContentBuilder.array("netcdfFiles", simulatedMetaDataRecord.getNetcdfFiles().toArray(new String[simulatedMetaDataRecord.getNetcdfFiles().size()]));
		xContentBuilder = xContentBuilder.array("reports", simulatedMetaDataRecord.getReports().toArray(new String[simulatedMetaDataRecord.getReports().size()]));
		xContentBuilder = xContentBuilder.array("modifiers", simulatedMetaDataRecord.getModifiers().toArray(new String[simulatedMetaDataRecord.getModifiers().size()]));
		xContentBuilder = xContentBuilder.array("states", simulatedMetaDataRecord.getStates().toArray(new String[simulatedMetaDataRecord.getStates().size()]));

		// With no what-if scenario the field is left out of the document entirely rather than
		// written as null.
		if (simulatedMetaDataRecord.getWhatIfScenario() != null) {
			xContentBuilder = xContentBuilder.startObject("whatIfScenario")
					.field("id", simulatedMetaDataRecord.getWhatIfScenario().getId());
			xContentBuilder = xContentBuilder.field("relativeFilePath", simulatedMetaDataRecord.getWhatIfScenario().getRelativeFilePath());
			xContentBuilder = xContentBuilder.field("userId", simulatedMetaDataRecord.getWhatIfScenario().getUserId());
			xContentBuilder = xContentBuilder.field("templateId", simulatedMetaDataRecord.getWhatIfScenario().getTemplateId());
			xContentBuilder = xContentBuilder.field("name", simulatedMetaDataRecord.getWhatIfScenario().getName());
			xContentBuilder = xContentBuilder.array("whaIfIds", simulatedMetaDataRecord.getWhatIfScenario().getWhaIfIds().toArray(new String[simulatedMetaDataRecord.getWhatIfScenario().getWhaIfIds().size()]));
			xContentBuilder = xContentBuilder.endObject();
		}

		// Closes the root object opened on the first line; the builder is returned complete.
		return xContentBuilder.endObject();
	}

	@Override
	public ElasticHarvesterWriteResult insertRecord(SimulationMetaData simulationMetaData) throws Exception {
		ElasticHarvesterWriteResult elasticHarvesterWriteResult = new ElasticHarvesterWriteResult();
		File metaDataFile = simulationMetaData.getMetaDataFile();
		ArchiveRunInfo archiveRunInfo;
		// userId and taskRunId come from runInfo.xml in the metadata file's folder, not from the
		// metadata itself; try-with-resources closes the reader even if parsing throws.
		try (ArchiveRunInfoReader archiveRunInfoReader = new ArchiveRunInfoReader(new File(metaDataFile.getParentFile(), "runInfo.xml"))) {
			archiveRunInfo = archiveRunInfoReader.getRunInfo();
		}
		String userId = archiveRunInfo.getUserId();
		String taskRunId = archiveRunInfo.getTaskRunId();
		File rootFolder = simulationMetaData.getMetaDataFile().getParentFile();

		ArrayList<String> mods = getModifiers(simulationMetaData, rootFolder);
		ArrayList<String> states = getStates(simulationMetaData, rootFolder);
		ArrayList<String> reports = getReports(simulationMetaData, rootFolder);
		ArrayList<String> netcdfFiles = getNetcdfFiles(simulationMetaData, rootFolder);
		// Runs before the emptiness check, so an unreadable or malformed what-if file throws and
		// aborts the insert before any record is written.
		WhatIfMetaDataRecord whatIfScenarioRecord = createWhatIfScenarioRecord(simulationMetaData, dataFolder);

		// A data set with nothing to point at is only flagged incomplete; no record goes to either
		// index and no cache file is saved.
		if (mods.isEmpty() && states.isEmpty() && reports.isEmpty() && netcdfFiles.isEmpty() && whatIfScenarioRecord == null) {
			log.info("No modifiers, whatIf's, states, reports or timeseries found for metdata set with metdata file :" + metaDataFile.getAbsolutePath() + " this file will not be harvested!");
			elasticHarvesterWriteResult.setIncompleteDataSet(true);
			return elasticHarvesterWriteResult;
		}

		// Computed only after the emptiness check, since it touches every referenced file.
		long fileSize = getFileSize(simulationMetaData, rootFolder);

		String areaId = simulationMetaData.getAreaId();
		Set<String> sourceIds = simulationMetaData.getSourceIds();
		long timeZero = simulationMetaData.getTime0();
		long dispatchTime = simulationMetaData.getDispatchTime();
		String workflowId = simulationMetaData.getWorkFlowId();
		// One timestamp, rounded to whole seconds, is shared by every record written in this call,
		// so seamless and summary records from one harvest carry the same creation time.
		long now = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());
		File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(metaDataFile, dataFolder);
		Period period = simulationMetaData.getPeriod();

		Set<OpenArchiveAttribute> openArchiveAttributes = new HashSet<>();
		// Both conditions must hold; otherwise attributes read from netcdf files are never
		// collected and the summary record gets only the metadata properties.
		if (indexForecastTimeSeries && simulationMetaData.size() < 100_000) {
			OpenArchiveCacheFile openArchiveCacheFile = new OpenArchiveCacheFile(cacheFolder, dataFolder, metaDataFile.getParentFile());
			// Keyed by the absolute netcdf file; files that are missing and not marked as netcdf
			// storage are absent from the map.
			Map<File, TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>>> map = createTimeSeriesIdentifiers(simulationMetaData, metaDataFile, rootFolder, elasticHarvesterWriteResult, openArchiveCacheFile);
			for (Map.Entry<File, TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>>> entry : map.entrySet()) {
				// Attributes from every netcdf file are merged into one set, so an attribute
				// repeated across files is kept once, by its equals.
				openArchiveAttributes.addAll(entry.getValue().getValue2());
				File relativePath = ArchiveUtil.getRelativeFile(entry.getKey(), dataFolder);
				ArrayList<String> singleFileList = new ArrayList<>();
				singleFileList.add(relativePath.toString());
				List<TimeSeriesRecord> records = entry.getValue().getValue0();
				ArrayList<String> ensembles = new ArrayList<>(entry.getValue().getValue1());
				// Splits the file's series by parameter. For example, a file with discharge and
				// water level series at three locations each gives two groups of three, and so two
				// seamless records.
				Map<String, Set<TimeSeriesRecord>> split = toParameterMap(records);
				split.values().forEach(value -> {
					ArrayList<TimeSeriesRecord> timeSeries = new ArrayList<>(value);
					// Each seamless record lists only this netcdf file, uses this file's own
					// length as its size, and carries this file's ensembles, no attributes and no
					// what-if scenario.
					SimulatedMetaDataRecord seamlessRecord = new SimulatedMetaDataRecord(userId, entry.getKey().length(), areaId, sourceIds, workflowId, relativePathMetaDataFile.toString(), timeZero,
							dispatchTime, singleFileList, reports, states, mods, timeSeries, period.getStartTime(), period.getEndTime(), now, simulationMetaData.getDataSetCreationTime(),
							taskRunId, ensembles, Collections.emptyList(), null);
					client.insertRecord(SEAMLESS_INTEGRATION_INDEX, SEAMLESS_INTEGRATION_TYPE, seamlessRecord);
				});
				// Counts one insert per netcdf file, however many parameter records were written
				// for it.
				elasticHarvesterWriteResult.incrementRecordsInserted();
			}
			// Saved only after all netcdf files are read; an exception in the loop skips the save.
			openArchiveCacheFile.saveMetaDataToCacheFile();
		}
		// Metadata properties join the netcdf attributes in the same set before filtering, so both
		// sources pass through the same whitelist.
		addPropertiesToOpenArchiveAttributes(simulationMetaData, openArchiveAttributes);
		// Keeps only attributes whose key is in searchAttributes; with an empty whitelist the
		// summary record has no attributes.
		openArchiveAttributes = openArchiveAttributes.stream().filter(attribute -> searchAttributes.contains(attribute.getKey())).collect(Collectors.toUnmodifiableSet());
		// The summary record lists all netcdf files and the total size of every referenced file,
		// but no time series and no ensemble members; those live only in the seamless records.
		SimulatedMetaDataRecord simulatedMetaDataRecord = new SimulatedMetaDataRecord(userId, fileSize, areaId, sourceIds, workflowId, relativePathMetaDataFile.toString(), timeZero, dispatchTime, netcdfFiles, reports, states, mods, new ArrayList<>(), period.getStartTime(), period.getEndTime(), now, simulationMetaData.getDataSetCreationTime(), taskRunId, new ArrayList<>(), new ArrayList<>(openArchiveAttributes), whatIfScenarioRecord);
		XContentBuilder xContentBuilder = createContentBuilder(simulatedMetaDataRecord);
		// Uses the overload that takes the prebuilt JSON together with the record.
		client.insertRecord(INDEX, TYPE, xContentBuilder, simulatedMetaDataRecord);
		elasticHarvesterWriteResult.incrementRecordsInserted();

		return elasticHarvesterWriteResult;
	}

	/**
	 * Converts each typed property to a string attribute. For example, an INT property "members"
	 * with value 5 becomes key "members", value "5". Properties of any type not tested here are
	 * skipped.
	 */
	private static void addPropertiesToOpenArchiveAttributes(SimulationMetaData simulationMetaData, Set<OpenArchiveAttribute> openArchiveAttributes) {
		Properties properties = simulationMetaData.getProperties();
		for (int i = 0; i < properties.size(); i++) {
			PropertyType propertyType = properties.getType(i);
			String key = properties.getKey(i);
			if (propertyType == PropertyType.STRING) {
				openArchiveAttributes.add(new OpenArchiveAttribute(key, properties.getString(i)));
			} else if (propertyType == PropertyType.INT) {
				openArchiveAttributes.add(new OpenArchiveAttribute(key, String.valueOf(properties.getInt(i))));
			} else if (propertyType == PropertyType.BOOLEAN) {
				openArchiveAttributes.add(new OpenArchiveAttribute(key, String.valueOf(properties.getBool(i))));
			} else if (propertyType == PropertyType.FLOAT) {
				openArchiveAttributes.add(new OpenArchiveAttribute(key, String.valueOf(properties.getFloat(i))));
			} else if (propertyType == PropertyType.DOUBLE) {
				openArchiveAttributes.add(new OpenArchiveAttribute(key, String.valueOf(properties.getDouble(i))));
			} else if (propertyType == PropertyType.DATE_TIME) {
				// The value is whatever String.valueOf gives for the date-time getter's result.
				openArchiveAttributes.add(new OpenArchiveAttribute(key, String.valueOf(properties.getDateTime(i))));
			}
		}
	}

	/**
	 * Returns null when the metadata names no what-if scenario; otherwise resolves the path
	 * against the metadata file, parses the XML, and stores the scenario's path relative to the
	 * given archive folder.
	 */
	private static WhatIfMetaDataRecord createWhatIfScenarioRecord(SimulationMetaData simulationMetaData, File baseFolderArchive) throws IOException, DataStoreException {
		if (simulationMetaData.getRelativePathWhatIfScenario() == null) return null;
		File whatIfFile = ArchiveServerUtil.getAbsoluteFilePath(simulationMetaData.getRelativePathWhatIfScenario(), simulationMetaData.getMetaDataFile());
		String xml = FileUtils.readText(whatIfFile);
		WhatIf whatIf = WhatIf.createFromXmlText(xml);

		WhatIfMetaDataRecord.WhatIfMetaDataRecordBuilder whatIfMetaDataRecordBuilder = new WhatIfMetaDataRecord.WhatIfMetaDataRecordBuilder(whatIf.getId(), whatIf.getName());
		whatIfMetaDataRecordBuilder.setUserId(whatIf.getUserId());
		whatIfMetaDataRecordBuilder.setTemplateId(whatIf.getTemplateId());
		// The referenced template ids become the record's what-if id list.
		whatIfMetaDataRecordBuilder.setWhatIfIds(whatIf.getReferencedTemplates());

		File relativePath = ArchiveUtil.getRelativeFile(whatIfFile, baseFolderArchive);
		whatIfMetaDataRecordBuilder.setRelativeFilePath(relativePath.toString());

		return whatIfMetaDataRecordBuilder.build();
	}

	/**
	 * Groups records by parameter id; a HashSet per group drops records that are equal, and the
	 * order of groups is not defined.
	 */
	private static Map<String, Set<TimeSeriesRecord>> toParameterMap(List<TimeSeriesRecord> records) {
		Map<String, Set<TimeSeriesRecord>> split = new HashMap<>();
		for (TimeSeriesRecord timeSeriesRecord : records) {
			// putIfAbsent makes sure the group exists so the following get never returns null.
			split.putIfAbsent(timeSeriesRecord.getParameterId(), new HashSet<>());
			split.get(timeSeriesRecord.getParameterId()).add(timeSeriesRecord);
		}
		return split;
	}

	/**
	 * Reads time series, ensembles and attributes for each netcdf file the metadata lists, using
	 * the cache file for reads.
	 */
	private static Map<File, TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>>> createTimeSeriesIdentifiers(
			SimulationMetaData netcdfMetaData,
			File metaDataFile,
			File rootFolder,
			ElasticHarvesterWriteResult elasticHarvesterWriteResult,
			OpenArchiveCacheFile openArchiveCacheFile) throws Exception {

		Map<File, TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>>> map = new HashMap<>();
		for (int i = 0; i < netcdfMetaData.netcdfFileCount(); i++) {
			NetcdfContent netcdfContent = netcdfMetaData.getNetcdf(i);
			String url = netcdfContent.getUrl();
			File netcdfFile = new File(rootFolder, url);
			// A missing file is an error only when its content is not marked as netcdf storage;
			// marked content is read even if the path does not exist.
			if (!netcdfFile.exists() && !netcdfContent.isNetcdfStorage()) {
				// The data set is flagged incomplete but the loop goes on, so the other files are
				// still indexed.
				elasticHarvesterWriteResult.setIncompleteDataSet(true);
				log.error("Inconsistent metadata metaDataFile found! Metadata metaDataFile " + metaDataFile.getAbsolutePath() + " contains a reference to netcdf metaDataFile " + url + " but this metaDataFile is not found at " + netcdfFile.getAbsolutePath());
			} else {
				TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>> timeSeriesSetsIdentifiers = ElasticSearchIndexUtil.getTimeSeries(netcdfFile, metaDataFile, netcdfContent, true, openArchiveCacheFile);
				// Two entries that resolve to the same File overwrite each other, leaving only the
				// later result.
				map.put(netcdfFile, timeSeriesSetsIdentifiers);
			}
		}
		return map;
	}

	/**
	 * Paths are resolved against the metadata file's folder and then made relative to the data
	 * folder; list order follows the metadata's own order.
	 */
	private ArrayList<String> getNetcdfFiles(SimulationMetaData netcdfMetaData, File rootFolder) {
		ArrayList<String> netcdfFiles = new ArrayList<>();
		for (int i = 0; i < netcdfMetaData.netcdfFileCount(); i++) {
			File file = new File(rootFolder, netcdfMetaData.getNetcdf(i).getUrl());
			File relativePath = ArchiveUtil.getRelativeFile(file, dataFolder);
			netcdfFiles.add(relativePath.toString());
		}
		return netcdfFiles;
	}

	/**
	 * Same resolution as for netcdf files, applied to the report paths.
	 */
	private ArrayList<String> getReports(SimulationMetaData netcdfMetaData, File rootFolder) {
		ArrayList<String> reports = new ArrayList<>();
		for (int i = 0; i < netcdfMetaData.reportsFileCount(); i++) {
			File file = new File(rootFolder, netcdfMetaData.getRelativeReportsPath(i));
			File relativePath = ArchiveUtil.getRelativeFile(file, dataFolder);
			reports.add(relativePath.toString());
		}
		return reports;
	}

	/**
	 * Same resolution as for netcdf files, applied to the state paths.
	 */
	private ArrayList<String> getStates(SimulationMetaData netcdfMetaData, File rootFolder) {
		ArrayList<String> states = new ArrayList<>();
		for (int i = 0; i < netcdfMetaData.statesFileCount(); i++) {
			File file = new File(rootFolder, netcdfMetaData.getRelativeStatesPath(i));
			File relativePath = ArchiveUtil.getRelativeFile(file, dataFolder);
			states.add(relativePath.toString());
		}
		return states;
	}

	/**
	 * Sums the metadata file and every modifier, state, report and netcdf file it references.
	 * File.length returns 0 for a file that does not exist, so missing files add nothing. For
	 * example, a 2,000 byte metadata file, one 10,000 byte state and one 1,000,000 byte netcdf
	 * file give 1,012,000.
	 */
	private static long getFileSize(SimulationMetaData netcdfMetaData, File rootFolder) {
		long fileSize = netcdfMetaData.getMetaDataFile().length();
		for (int i = 0; i < netcdfMetaData.modifierFileCount(); i++) {
			File file = new File(rootFolder, netcdfMetaData.getRelativeModifierPath(i));
			fileSize = fileSize + file.length();
		}
		for (int i = 0; i < netcdfMetaData.statesFileCount(); i++) {
			File file = new File(rootFolder, netcdfMetaData.getRelativeStatesPath(i));
			fileSize = fileSize + file.length();
		}
		for (int i = 0; i < netcdfMetaData.reportsFileCount(); i++) {
			File file = new File(rootFolder, netcdfMetaData.getRelativeReportsPath(i));
			fileSize = fileSize + file.length();
		}
		for (int i = 0; i < netcdfMetaData.netcdfFileCount(); i++) {
			File file = new File(rootFolder, netcdfMetaData.getNetcdf(i).getUrl());
			fileSize = fileSize + file.length();
		}
		return fileSize;
	}

	/**
	 * Same resolution as for netcdf files, applied to the modifier paths.
	 */
	private ArrayList<String> getModifiers(SimulationMetaData netcdfMetaData, File rootFolder) {
		ArrayList<String> mods = new ArrayList<>();
		for (int i = 0; i < netcdfMetaData.modifierFileCount(); i++) {
			File file = new File(rootFolder, netcdfMetaData.getRelativeModifierPath(i));
			File relativePath = ArchiveUtil.getRelativeFile(file, dataFolder);
			mods.add(relativePath.toString());
		}
		return mods;
	}

}
