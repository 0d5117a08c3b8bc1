/*
 * Indexes the metadata of an external forecast data set into two Elasticsearch indices that share
 * one mapping. insertRecord walks the NetCDF files listed in the metadata, flags missing ones, and
 * aggregates the found ones into a single data-set record for the main index. When
 * indexForecastTimeSeries is set, it also writes one record per found file to the seamless index,
 * and then one for each other .nc file in the metadata folder. All records from one call share the
 * same timestamp and cache file.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaData;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttribute;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.cache.OpenArchiveCacheFile;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TripleBox;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ExternalForecastIndex implements MetaDataIndex<ExternalForecastMetaData> {

	private static final Logger log = LogManager.getLogger();

	private final EmbeddedClient client;
	private final File dataFolder;
	private final File cacheFolder;
	/**
	 * When false, only the aggregated data-set record is written: no time series are read and
	 * nothing goes to the seamless index.
	 */
	private final boolean indexForecastTimeSeries;

	private static final String INDEX = "externalforecastmetadata";
	/**
	 * Derived from INDEX with a suffix; both indices use the same field mapping built by
	 * createMapping.
	 */
	private static final String SEAMLESS_INTEGRATION_INDEX = INDEX + "_seamless";
	private static final String TYPE = "search";
	private static final String SEAMLESS_INTEGRATION_TYPE = "seamless_integration_search";

	public ExternalForecastIndex(final EmbeddedClient client, final File dataFolder, final File cacheFolder, final boolean indexForecastTimeSeries) {
		this.client = client;
		this.dataFolder = dataFolder;
		this.cacheFolder = cacheFolder;
		this.indexForecastTimeSeries = indexForecastTimeSeries;
	}

	/**
	 * Names are returned in the same order as getTypeNames and getMappings, so position 0 is the
	 * main index and position 1 the seamless one.
	 */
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
		return new XContentBuilder[]{
				createMapping(TYPE),
				createMapping(SEAMLESS_INTEGRATION_TYPE)
		};
	}

	/**
	 * Builds the field mapping under the given type name. Identifiers and paths are keyword
	 * fields, matched as whole values, while times and sizes are long. timeSeries is nested, so
	 * each time series object is queried on its own rather than flattened with the others, using
	 * properties supplied by ElasticSearchIndexUtil.
	 */
	private static XContentBuilder createMapping(final String type) throws IOException {
		return XContentFactory.jsonBuilder()
				.startObject()
				.startObject(type)
				.startObject("properties")
				.startObject("areaId")
				.field("type", "keyword")
				.endObject()
				.startObject("sourceId")
				.field("type", "keyword")
				.endObject()
				.startObject("relativePathMetaDataFile")
				.field("type", "keyword")
				.endObject()
				.startObject("netcdfFiles")
				.field("type", "keyword")
				.endObject()
				.startObject("ensembleMembers")
				.field("type", "keyword")
				.endObject()
				.startObject("startTime")
				.field("type", "long")
				.endObject()
				.startObject("endTime")
				.field("type", "long")
				.endObject()
				.startObject("fileSize")
				.field("type", "long")
				.endObject()
				.startObject("timeSeries")
				.field("type", "nested")
				.field("properties", ElasticSearchIndexUtil.getTimeSeriesMapping())
				.endObject()
				.startObject("elasticSearchRecordCreationTime")
				.field("type", "long")
				.endObject()
				.startObject("dataSetCreationTime")
				.field("type", "long")
				.endObject()
				.startObject("externalForecastTime")
				.field("type", "long")
				.endObject()
				.endObject()
				.endObject()
				.endObject();
	}

	/**
	 * The returned count covers each per-file record written in the loop plus the one data-set
	 * record. A missing NetCDF file marks the data set incomplete but does not stop the remaining
	 * files from being indexed.
	 */
	@Override
	public ElasticHarvesterWriteResult insertRecord(final ExternalForecastMetaData netcdfMetaData) throws Exception {

		//if one of the nc files is not found, we mark the whole dataset as incomplete

		final ElasticHarvesterWriteResult elasticHarvesterWriteResult = new ElasticHarvesterWriteResult();
		final File metaDataFile = netcdfMetaData.getMetaDataFile();

		// The cache file is tied to the metadata file's folder and is shared by every time series
		// read in this call, both here and in createSeamlessIntegrationRecords.
		final OpenArchiveCacheFile openArchiveCacheFile = new OpenArchiveCacheFile(cacheFolder, dataFolder, metaDataFile.getParentFile());

		final File rootFolder = netcdfMetaData.getMetaDataFile().getParentFile();

		final File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(metaDataFile, dataFolder);
		String areaId = null;
		// Start at the extremes so the first found file sets both bounds. If no file is found,
		// they stay at Long.MAX_VALUE and Long.MIN_VALUE, areaId stays null, and these values are
		// written as they are.
		long startTime = Long.MAX_VALUE;
		long endTime = Long.MIN_VALUE;
		long externalForecastTime = Long.MIN_VALUE;
		final ArrayList<String> netCdfFiles = new ArrayList<>();
		// Total size starts with the metadata file itself and grows by each NetCDF file that
		// exists.
		long fileSize = metaDataFile.length();

		final Set<String> sourceIds = netcdfMetaData.getSourceIds();
		// Names of files handled here, used later so createSeamlessIntegrationRecords does not
		// index them a second time; matching is by file name only.
		final Set<String> harvestedNetcdfFiles = new HashSet<>();
		final long now = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());

		for (int i = 0; i < netcdfMetaData.netcdfFileCount(); i++) {
			final NetcdfContent netcdfContent = netcdfMetaData.getNetcdf(i);

			final String url = netcdfContent.getUrl();
			final File netcdfFile = new File(rootFolder, url);

			if (!netcdfFile.exists()) {
			
				log.log(Level.ERROR, "File " + netcdfFile + " is referenced at the file system but was not found at the file system");

				elasticHarvesterWriteResult.setIncompleteDataSet(true);

			} else {

				harvestedNetcdfFiles.add(netcdfFile.getName());

				final File relativeFile = ArchiveUtil.getRelativeFile(netcdfFile, dataFolder);
				netCdfFiles.add(relativeFile.toString());

				fileSize += netcdfFile.length();

				// areaId and externalForecastTime are overwritten by each found file, so the
				// data-set record carries the values of the last one. The period, by contrast,
				// widens to the earliest start and the latest end.
				areaId = netcdfContent.getAreaId();
				if (startTime > netcdfContent.getPeriod().getStartTime()) {
					startTime = netcdfContent.getPeriod().getStartTime();
				}

				if (endTime < netcdfContent.getPeriod().getEndTime()) {
					endTime = netcdfContent.getPeriod().getEndTime();
				}

				externalForecastTime = netcdfContent.getExternalForecastTime();

				if (indexForecastTimeSeries) {

					final TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>> timeSeries = ElasticSearchIndexUtil.getTimeSeries(netcdfFile, metaDataFile, netcdfContent, true, openArchiveCacheFile);
					final Set<String> sourceIdsPerFile = new HashSet<>();
					sourceIdsPerFile.add(netcdfContent.getSourceId());

					// getValue1, a set of strings, becomes the ensemble member list, and getValue0
					// supplies the time series records.
					final ArrayList<String> ensembleMembers = new ArrayList<>(timeSeries.getValue1());
					final ArrayList<String> netCdfFilesForRecord = new ArrayList<>();
					netCdfFilesForRecord.add(relativeFile.toString());
					// The per-file record takes the bounds accumulated so far, not this file's own
					// period. For periods 10–20 then 5–15, the first record gets 10–20 and the
					// second 5–20.
					final ExternalForecastMetaDataRecord externalForecastMetaDataRecord = new ExternalForecastMetaDataRecord(areaId, sourceIdsPerFile, relativePathMetaDataFile.toString(), netCdfFilesForRecord, startTime, endTime, timeSeries.getValue0(), now, netcdfFile.length(), externalForecastTime, netcdfMetaData.getDataSetCreationTime(), ensembleMembers);

					// The cache is saved after each file's time series are read, before its record
					// is sent.
					openArchiveCacheFile.saveMetaDataToCacheFile();
					client.insertRecord(SEAMLESS_INTEGRATION_INDEX, SEAMLESS_INTEGRATION_TYPE, externalForecastMetaDataRecord);
					elasticHarvesterWriteResult.incrementRecordsInserted();
				}
			}
		}

		final File[] files = metaDataFile.getParentFile().listFiles();

		// create seamless integration records
		createSeamlessIntegrationRecords(netcdfMetaData, relativePathMetaDataFile, areaId, startTime, endTime, externalForecastTime, netCdfFiles, fileSize, sourceIds, harvestedNetcdfFiles, now, openArchiveCacheFile, files);
		// The data-set record is written after all seamless records and holds no time series or
		// ensemble members.
		insertDataSetRecord(netcdfMetaData, relativePathMetaDataFile, areaId, startTime, endTime, externalForecastTime, netCdfFiles, fileSize, sourceIds, now);

		elasticHarvesterWriteResult.incrementRecordsInserted();
		return elasticHarvesterWriteResult;
	}

	private void insertDataSetRecord(ExternalForecastMetaData netcdfMetaData, File relativePathMetaDataFile, String areaId, long startTime, long endTime, long externalForecastTime, ArrayList<String> netCdfFiles, long fileSize, Set<String> sourceIds, long now) {

		final ExternalForecastMetaDataRecord externalForecastMetaDataRecord = new ExternalForecastMetaDataRecord(areaId, sourceIds, relativePathMetaDataFile.toString(), netCdfFiles, startTime, endTime, new ArrayList<>(), now, fileSize, externalForecastTime, netcdfMetaData.getDataSetCreationTime(), new ArrayList<>());
		client.insertRecord(INDEX, TYPE, externalForecastMetaDataRecord);
	}

	/**
	 * Adds a seamless record for each .nc file in the folder whose name was not harvested from the
	 * metadata listing. The first NetCDF content entry serves as the template for reading such a
	 * file, and metaData.xml in the same folder is passed as its metadata file. These records
	 * share the data-set level area, source ids, period and forecast time.
	 */
	private void createSeamlessIntegrationRecords(final ExternalForecastMetaData netcdfMetaData, final File relativePathMetaDataFile, final String areaId, final long startTime, final long endTime, final long externalForecastTime, ArrayList<String> netCdfFiles, final long fileSize, final Set<String> sourceIds, final Set<String> harvestedNetcdfFiles, final long now, final OpenArchiveCacheFile openArchiveCacheFile, final File[] files) throws Exception {
		if (!indexForecastTimeSeries) {
			return;
		}
		for (File netcdfFile : files) {

			final String ext = FileUtils.getFileExt(netcdfFile);
			if (!ext.equals("nc")) {
				continue;
			}
            if (!harvestedNetcdfFiles.contains(netcdfFile.getName())) {

                final File metaDataFile = new File(netcdfFile.getParentFile(), "metaData.xml");
                final NetcdfContent netcdfContent = netcdfMetaData.getNetcdf(0);

                final TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>> timeSeries = ElasticSearchIndexUtil.getTimeSeries(netcdfFile, metaDataFile, netcdfContent, true, openArchiveCacheFile);

                final File relativeFile = ArchiveUtil.getRelativeFile(netcdfFile, dataFolder);
                final ArrayList<String> netCdfFilesForRecord = new ArrayList<>();
                netCdfFilesForRecord.add(relativeFile.toString());

                final ExternalForecastMetaDataRecord externalForecastMetaDataRecord = new ExternalForecastMetaDataRecord(areaId, sourceIds, relativePathMetaDataFile.toString(), netCdfFilesForRecord, startTime, endTime, timeSeries.getValue0(), now, netcdfFile.length(), externalForecastTime, netcdfMetaData.getDataSetCreationTime(), new ArrayList<>(timeSeries.getValue1()));

                client.insertRecord(SEAMLESS_INTEGRATION_INDEX, SEAMLESS_INTEGRATION_TYPE, externalForecastMetaDataRecord);
            }
        }
	}
}
