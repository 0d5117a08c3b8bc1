/*
 * Turns one products data set into a single search document in the "productsmetadata" index.
 * getMappings declares how each stored field is typed, and insertRecord builds the document and
 * hands it to the embedded client. insertRecord makes the metadata path and each product path
 * relative to the data folder, and adds up their sizes. Product files that are listed but missing
 * are logged and mark the result as incomplete, but the document is still written. A failed insert
 * is logged and clears the result's success flag.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.product.ProductsMetaData;
import nl.ixvodex.archive.util.metadata.product.ProductsMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;
import nl.ixvodex.util.DateUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ProductsIndex implements MetaDataIndex<ProductsMetaData> {
    private final static Logger log = LogManager.getLogger();

    private final EmbeddedClient client;
    public static final String INDEX = "productsmetadata";
    public static final String TYPE = "search";

    /**
     * Base folder that stored paths are made relative to, so documents hold archive-relative paths
     * instead of absolute ones.
     */
    private final File dataFolder;

    ProductsIndex(EmbeddedClient client, final File dataFolder) {
        this.client = client;
        this.dataFolder = dataFolder;
    }

    /**
     * Returns one mapping, for TYPE. Ids and paths are keyword fields, so they are matched as
     * exact whole values, while sizes and times are stored as longs.
     */
    @Override
    public XContentBuilder[] getMappings() throws IOException {
        //Define the mapping
        return new XContentBuilder[] { XContentFactory.jsonBuilder()
                .startObject()
                .startObject(TYPE)
                .startObject("properties")
                .startObject("areaId").field("type", "keyword").endObject()
                .startObject("sourceId").field("type", "keyword").endObject()
                .startObject("relativePathMetaDataFile").field("type", "keyword").endObject()
                .startObject("relativePathProductsFile").field("type", "keyword").endObject()
                .startObject("fileSize").field("type", "long").endObject()
                .startObject("dataSetCreationTime").field("type", "long").endObject()
                .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                .endObject()
                .endObject()
                .endObject() };
    }

    @Override
    public ElasticHarvesterWriteResult insertRecord(final ProductsMetaData productsMetaData) {
        final ElasticHarvesterWriteResult elasticHarvesterWriteResult = new ElasticHarvesterWriteResult();

        // Collect the meta data from this record
        final File file = productsMetaData.getMetaDataFile();
        final File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(file, dataFolder);

        final String areaId = productsMetaData.getAreaId();
        final String sourceId = productsMetaData.getSourceId();
        final ArrayList<String> relativePathProductsFile = new ArrayList<>();

        // The total size starts with the metadata file and then adds each product that exists. For
        // example, a 2 KB metadata file with products of 10 KB and 30 KB gives 42 KB, and a
        // missing product adds nothing.
        long fileSize = file.length();
        for (int i = 0; i < productsMetaData.getProductCount(); i++) {
            final File productFile = productsMetaData.getProduct(i);

            // If the file does not exist, log an error and mark the data set as incomplete
            if (!productFile.exists()) {
                log.log(Level.ERROR,
                        "File " + productFile + " is referenced in the metadata file but is not found at the file system");
                // The loop goes on after a missing file, so the document is still inserted,
                // listing only the products that were found.
                elasticHarvesterWriteResult.setIncompleteDataSet(true);
            } else {
                fileSize += productFile.length();
                final File relativePathProducts = ArchiveUtil.getRelativeFile(productFile, dataFolder);
                relativePathProductsFile.add(relativePathProducts.toString());
            }
        }

        final long archiveTime = productsMetaData.getDataSetCreationTime();
        // The time the document is created is rounded to whole seconds, while dataSetCreationTime
        // is taken unchanged from the metadata.
        long now = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());

        // Add the data set to the index
        try {
            ProductsMetaDataRecord dataRecord = new ProductsMetaDataRecord(areaId, sourceId,
                    relativePathMetaDataFile.toString(), relativePathProductsFile, archiveTime, fileSize, now);
            client.insertRecord(INDEX, TYPE, dataRecord);
        } catch (Exception e) {
            log.log(Level.ERROR, "Error when trying to insert a products record", e);
            // Only a failure while building or inserting the record clears the success flag;
            // missing product files set only the incomplete flag.
            elasticHarvesterWriteResult.setSuccess(false);
        }
        return elasticHarvesterWriteResult;
    }

    @Override
    public String[] getIndexName() {
        // These single-element arrays name the same index and type that insertRecord writes to.
        return new String[] { INDEX };
    }

    @Override
    public String[] getTypeNames() {
        return new String[] { TYPE };
    }
}
