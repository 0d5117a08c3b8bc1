/*
 * Writes observed-data metadata into the observedmetadata search index, one record per NetCDF file
 * listed in an ObservedMetaData object. For each listed file, ElasticSearchIndexUtil builds the
 * record from the file, using an OpenArchiveCacheFile tied to the metadata file's folder, and the
 * record is sent through the shared EmbeddedClient. The cache file is saved once after all files
 * are handled. The returned ElasticHarvesterWriteResult carries the insert count and whether any
 * listed file was missing.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaData;
import nl.ixvodex.archiveserver.catalogue.indeces.cache.OpenArchiveCacheFile;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ObservedDataIndex implements MetaDataIndex<ObservedMetaData> {

    private final EmbeddedClient client;
    private final File dataFolder;
    private static final Logger log = LogManager.getLogger();
    private static final String TYPE = "search";
    private static final String INDEX = "observedmetadata";
    /**
     * Folder handed to OpenArchiveCacheFile, together with the data folder, on each insertRecord
     * call.
     */
    private final File cacheFolder;


    public ObservedDataIndex(EmbeddedClient client, File dataFolder, File cacheFolder) {
        this.client = client;
        this.dataFolder = dataFolder;
        this.cacheFolder = cacheFolder;
    }

    @Override
    public String[] getIndexName() {
        return new String[]{INDEX};
    }

    @Override
    public String[] getTypeNames() {
        return new String[]{TYPE};
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        // The timeSeries field is nested, so each time series object in a record is indexed and
        // matched as its own unit rather than flattened with its siblings.
        return new XContentBuilder[]{XContentFactory.jsonBuilder()
                .startObject().startObject(TYPE)
                .startObject("properties")
                .startObject("areaId").field("type", "keyword").endObject()
                .startObject("sourceId").field("type", "keyword").endObject()
                .startObject("thresholdCrossings").field("type", "keyword").endObject()
                .startObject("relativePathMetaDataFile").field("type", "keyword").endObject()
                .startObject("relativePathNetcdfFile").field("type", "keyword").endObject()
                .startObject("timeSeriesValueType").field("type", "integer").endObject()
                .startObject("startTime").field("type", "long").endObject()
                .startObject("endTime").field("type", "long").endObject()
                .startObject("fileSize").field("type", "long").endObject()
                .startObject("timeSeries").field("type", "nested").field("properties", ElasticSearchIndexUtil.getTimeSeriesMapping()).endObject()
                .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                .startObject("dataSetCreationTime").field("type", "long").endObject()
                .endObject()
                .endObject().endObject()};
    }

    @Override
    public ElasticHarvesterWriteResult insertRecord(ObservedMetaData netcdfMetaData) {
        ElasticHarvesterWriteResult elasticHarvesterWriteResult = new ElasticHarvesterWriteResult();
        File metaDataFile = netcdfMetaData.getMetaDataFile();
        File rootFolder = netcdfMetaData.getMetaDataFile().getParentFile();

        // One cache file per call, scoped to the folder holding this metadata file.
        OpenArchiveCacheFile openArchiveCacheFile = new OpenArchiveCacheFile(cacheFolder, dataFolder, metaDataFile.getParentFile());

        for (int i = 0; i < netcdfMetaData.netcdfFileCount(); i++) {
            NetcdfContent netcdfContent = netcdfMetaData.getNetcdf(i);
            // Built here only so the log messages below can name the file.
            File netcdfFile = new File(rootFolder, netcdfContent.getUrl());

            try {
                MetaDataRecord metaDataRecord = ElasticSearchIndexUtil.createMetaDataRecordFromNetcdfFile(netcdfContent, rootFolder, metaDataFile, dataFolder, true, openArchiveCacheFile);

                // A null record stands for a referenced file that is absent; it marks the data set
                // incomplete and nothing is inserted for it.
                if (metaDataRecord == null) {
                    log.log(Level.ERROR, "File " + netcdfFile + " is referenced in the metadata file but was not found at the file system");
                    elasticHarvesterWriteResult.setIncompleteDataSet(true);
                } else {
                    client.insertRecord(INDEX, TYPE, metaDataRecord);
                    elasticHarvesterWriteResult.incrementRecordsInserted();
                }
            } catch (Exception e) {
                log.error("Failed to process file:" + netcdfFile + " this file is probably corrupt. " +
                        "Check this file and remove it from the archive if needed", e);
            }
        }
        // Saved once after the loop, whether or not any file failed.
        openArchiveCacheFile.saveMetaDataToCacheFile();
        return elasticHarvesterWriteResult;
    }
}
