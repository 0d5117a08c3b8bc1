/*
 * Indexes rating-curve metadata into "ratingcurvesmetadata", writing one search document for each
 * rating-curve file listed in a metadata file. insertRecord resolves each listed file next to the
 * metadata file and skips any file that is missing, marking the result as incomplete. For each
 * file found, it stores relative paths, the curve period, sizes and timestamps, and counts the
 * insert on the shared result. getMappings types the document fields, and getIndexName and
 * getTypeNames report the same constants that insertRecord uses.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurves;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaData;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;
import nl.ixvodex.util.DateUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class RatingCurveIndex implements MetaDataIndex<RatingCurvesMetaData> {
    private final static Logger log = LogManager.getLogger();

    private final EmbeddedClient client;
    public static final String INDEX = "ratingcurvesmetadata";
    public static final String TYPE = "search";

    private final File dataFolder;

    RatingCurveIndex(final EmbeddedClient client, final File dataFolder) {
        this.client = client;
        this.dataFolder = dataFolder;
    }

    /**
     * startTime and endTime hold the curve's validity period, and, like the sizes and creation
     * times, they are mapped as longs. Ids and paths are keyword fields, matched as exact whole
     * values.
     */
    @Override
    public XContentBuilder[] getMappings() throws IOException {
        //Define the mapping
        return new XContentBuilder[] { XContentFactory.jsonBuilder()
                .startObject()
                	.startObject(TYPE)
                		.startObject("properties")
                		.startObject("areaId").field("type", "keyword").endObject()
                		.startObject("relativePathMetaDataFile").field("type", "keyword").endObject()
                		.startObject("relativePathRatingCurveFile").field("type", "keyword").endObject()
                		.startObject("startTime").field("type", "long").endObject()
                		.startObject("endTime").field("type", "long").endObject()
                		.startObject("fileSize").field("type", "long").endObject()
                		.startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                		.startObject("dataSetCreationTime").field("type", "long").endObject()
                .endObject()
                .endObject()
                .endObject() };
    }

	@Override
    public ElasticHarvesterWriteResult insertRecord(final RatingCurvesMetaData metaData) {
        final ElasticHarvesterWriteResult elasticHarvesterWriteResult = new ElasticHarvesterWriteResult();

        // Collect the meta data from this record
        final File file = metaData.getMetaDataFile();
        final File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(file, dataFolder);

        // Each listed curve is handled on its own, so one missing file skips only that entry and
        // the other entries are still indexed.
        for (int i = 0; i < metaData.getRatingCurvesFilesCount(); i++) {
            final RatingCurves ratingCurves = metaData.getRatingCurves(i);
            final String areaId = ratingCurves.getAreaId();

            // The curve URL is resolved against the metadata file's own folder, not against
            // dataFolder. For example, metadata at data/a/meta.xml with the URL curves/x.xml gives
            // data/a/curves/x.xml.
            final File ratingCurveFile = new File(file.getParentFile(), ratingCurves.getUrl());
            if (!ratingCurveFile.exists()) {
                log.log(Level.ERROR,
                        "File " + ratingCurveFile
                                + " is referenced in the meta data file but not found at the file system");
                elasticHarvesterWriteResult.setIncompleteDataSet(true);
            } else {
                // Every document counts the metadata file again. With 1 KB of metadata and curves
                // of 5 KB and 7 KB, the two documents get 6 KB and 8 KB.
                final long fileSize = ratingCurveFile.length() + file.length();
                final File relativePathRatingCurveFile = ArchiveUtil.getRelativeFile(ratingCurveFile, dataFolder);

                // Add the data set to the index
                final RatingCurvesMetaDataRecord dataRecord = new RatingCurvesMetaDataRecord(areaId,
                        relativePathMetaDataFile.toString(), relativePathRatingCurveFile.toString(),
                        ratingCurves.getPeriod().getStartTime(), ratingCurves.getPeriod().getEndTime(),
                        fileSize, DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis()), ratingCurves.getCreationTime());

                client.insertRecord(INDEX, TYPE, dataRecord);
                // The counter goes up only for documents actually sent to the client; skipped
                // files leave it unchanged.
                elasticHarvesterWriteResult.incrementRecordsInserted();
            }
        }
        // When the metadata lists no curves, the result is returned just as it was created.
        return elasticHarvesterWriteResult;
    }

    @Override
    public String[] getIndexName() {
        return new String[] { INDEX };
    }

    @Override
    public String[] getTypeNames() {
        return new String[] { TYPE };
    }
}
