/*
 * Turns the metadata of one log file into a single search record covering all its messages. The
 * mapping keeps identifiers and level as keyword fields, and times and sizes as long.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.logs.LogFileMetaData;
import nl.ixvodex.archive.util.metadata.logs.LogFileMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Index which stores metadata about log files.
 */
public class LogMetaDataFileIndex implements MetaDataIndex<LogFileMetaData> {

	private static final Logger log = LogManager.getLogger();

	private final EmbeddedClient client;

	public static final String INDEX = "logfilemetadata";
	public static final String TYPE = "search";

	private final File dataFolder;

	/**
	 * Package-private, so instances are made from within this package.
	 */
	LogMetaDataFileIndex(final EmbeddedClient client, final File dataFolder) {
		this.client = client;
		this.dataFolder = dataFolder;
	}

	/**
	 * Returns a result instead of throwing. A missing log file gives an incomplete result with no
	 * record written, and a failed insert gives an unsuccessful result with no record counted.
	 */
	@Override
	public ElasticHarvesterWriteResult insertRecord(final LogFileMetaData metaData) {

		/**
		 * There will be a single metadata record for a log file
		 * which describes all messages in it
		 */

		final ElasticHarvesterWriteResult elasticHarvesterWriteResult = new ElasticHarvesterWriteResult();

		final File file = metaData.getMetaDataFile();

		// The check comes before any path is computed, so nothing is derived for a log file that
		// is absent.
		if (!metaData.getLogFile().exists()) {
			log.log(Level.ERROR, "File " + metaData.getLogFile() + " does not exist but is referenced in the metadata file");
			elasticHarvesterWriteResult.setIncompleteDataSet(true);
			return elasticHarvesterWriteResult;
		}

		// Paths are stored relative to the data folder.
		final File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(file, dataFolder);
		final File relativePathLogFile = ArchiveUtil.getRelativeFile(metaData.getLogFile(), dataFolder);
		// Size counts both the metadata file and the log file it describes; for example, 2000 plus
		// 50000 bytes gives 52000.
		final long fileSize = file.length() + metaData.getLogFile().length();

		final String areaId = metaData.getAreaId();
		// A missing level is stored as null rather than as text.
		final String level = metaData.getLevel() != null ? metaData.getLevel().toString() : null;

		final LogFileMetaDataRecord logFileMetaDataRecord = new LogFileMetaDataRecord(
				areaId, level, metaData.getEventCodes(), relativePathMetaDataFile.toString(), relativePathLogFile.toString(),
				metaData.getStartTime(), metaData.getEndTime(), fileSize, metaData.getCreationTime(),
				metaData.getDataSetCreationTime());

		try {

			// The counter is only incremented when the insert returns without an exception.
			client.insertRecord(INDEX, TYPE, logFileMetaDataRecord);
			elasticHarvesterWriteResult.incrementRecordsInserted();

		} catch (final Exception e) {

			// The exception is logged and not rethrown, so the caller learns of the failure only
			// through the success flag.
			log.error("An error occurred when trying to insert a log message record", e);
			elasticHarvesterWriteResult.setSuccess(false);

		}
		return elasticHarvesterWriteResult;
	}

	@Override
	public XContentBuilder[] getMappings() throws IOException {
		return new XContentBuilder[]{
				XContentFactory.jsonBuilder()
						.startObject()
						.startObject(TYPE)
						.startObject("properties")
						.startObject("areaId")
						.field("type", "keyword")
						.endObject()
						.startObject("relativePathMetaDataFile")
						.field("type", "keyword")
						.endObject()
						.startObject("relativePathLogFile")
						.field("type", "keyword")
						.endObject()
						.startObject("level")
						.field("type", "keyword")
						.endObject()
						.startObject("eventCode")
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
						.startObject("elasticSearchRecordCreationTime")
						.field("type", "long")
						.endObject()
						.startObject("dataSetCreationTime")
						.field("type", "long")
						.endObject()
						.endObject()
						.endObject()
						.endObject()
		};
	}

	/**
	 * Single index and type, matching the single mapping.
	 */
	@Override
	public String[] getIndexName() {
		return new String[]{INDEX};
	}

	@Override
	public String[] getTypeNames() {
		return new String[]{TYPE};
	}
}
