/*
 * Defines the Elasticsearch index that catalogues metadata records for observed NetCDF files kept
 * in external storage, under the index name INDEX with the single mapping type TYPE. The mapping
 * from getMappings, the index and type names, and the read and write methods all use these two
 * constants. Deletion and insertion are handed to ExternalNetcfStorageUtil together with the
 * shared EmbeddedClient. Lookups build their query through the same utility, run it on that client
 * and read the hits back as observed metadata records.
 */
package nl.ixvodex.archiveserver.catalogue.indeces.externalstorage;

import java.io.IOException;
import java.util.List;

import nl.ixvodex.archive.client.ElasticRequestParameters;
import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageObservedMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.ElasticSearchIndexUtil;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class NetcdfStorageObservedIndex implements NetcdfStorageIndex
{

    public static final String INDEX = "observed_netcdfstorage";
    public static final String TYPE = "search";
    /**
     * Client shared by every read and write; it is set once by the constructor and never replaced.
     */
    private final EmbeddedClient client;

    public NetcdfStorageObservedIndex(EmbeddedClient client)
    {
        this.client = client;
    }


    @Override
    public XContentBuilder[] getMappings() throws IOException
    {
        // The properties sit under TYPE, so this mapping applies to the type name returned by
        // getTypeNames. Identifier fields are keyword, so they match only as exact whole values,
        // while times and sizes are long. The attributes field is nested, so each attribute object
        // is matched on its own instead of being flattened together with its siblings.
        return new XContentBuilder[]{XContentFactory.jsonBuilder()
            .startObject()
            .startObject(TYPE)
            .startObject("properties")
            .startObject("relativePathNetcdfFile")
            .field("type", "keyword")
            .endObject()
            .startObject("externalStorageId")
            .field("type", "keyword")
            .endObject()
            .startObject("moduleInstanceId")
            .field("type", "keyword")
            .endObject()
            .startObject("areaId")
            .field("type", "keyword")
            .endObject()
            .startObject("sourceId")
            .field("type", "keyword")
            .endObject()
            .startObject("parameterId")
            .field("type", "keyword")
            .endObject()
            .startObject("ensembleId")
            .field("type", "keyword")
            .endObject()
            .startObject("startTime")
            .field("type", "long")
            .endObject()
            .startObject("endTime")
            .field("type", "long")
            .endObject()
            .startObject("timeStep")
            .field("type", "long")
            .endObject()
            .startObject("times")
            .field("type", "long")
            .endObject()
            .startObject("fileSize")
            .field("type", "long")
            .endObject()
            .startObject("fileSizeWeight")
            .field("type", "float")
            .endObject()
            .startObject("locationIds")
            .field("type", "keyword")
            .endObject()
            .startObject("attributes")
            .field("type", "nested")
            .field("properties", ElasticSearchIndexUtil.getAttributesMapping())
            .endObject()
            .startObject("variable")
            .field("type", "keyword")
            .endObject()
            .startObject("scaleFactor")
            .field("type", "float")
            .endObject()
            .startObject("offSet")
            .field("type", "float")
            .endObject()
            .startObject("missingValue")
            .field("type", "float")
            .endObject()
            .startObject("elasticSearchRecordCreationTime")
            .field("type", "long")
            .endObject()
            .startObject("dataSetCreationTime")
            .field("type", "long")
            .endObject()
            .endObject()
            .endObject()
            .endObject()};
    }


    @Override
    public String[] getIndexName()
    {
        // A single-element array, so this provider describes exactly one index.
        return new String[]{INDEX};
    }


    @Override
    public String[] getTypeNames()
    {
        return new String[]{TYPE};
    }


    @Override
    public void deleteRecords(String storageIdentifier, String relativePathNetcdfFile)
    {
        // The utility takes the relative path before the storage identifier, the reverse of this
        // method's parameter order, and limits the deletion to this index and type.
        ExternalNetcfStorageUtil.deleteRecords(relativePathNetcdfFile, storageIdentifier, TYPE, INDEX, this.client);
    }


    @Override
    public void insertRecords(List<NetcdfStorageMetaDataRecord> netcdfStorageForecastMetaDataRecords)
    {
        // Accepts the general record type; how each record is written is left to the utility,
        // which targets this index and type.
        ExternalNetcfStorageUtil.insertRecords(INDEX, TYPE, this.client, netcdfStorageForecastMetaDataRecords);
    }


    @Override
    public List<NetcdfStorageMetaDataRecord> getExternalNetcdfStorageMetaDataRecord(String relativeFile, String storageIdentifier)
    {
        // The query is built from the same two arguments and by the same utility call as in the
        // simulated forecast index.
        CatalogueQuery catalogueQuery = ExternalNetcfStorageUtil.createCatalogueQuery(relativeFile, storageIdentifier);
        ElasticRequestParameters.ElasticRequestParametersBuilder elasticRequestParametersBuilder = new ElasticRequestParameters.ElasticRequestParametersBuilder(INDEX, TYPE, 1000);

        // Hits are read back as NetcdfStorageObservedMetaDataRecord instances.
        return client.getRecords(catalogueQuery, elasticRequestParametersBuilder.build(), NetcdfStorageObservedMetaDataRecord.class);
    }
}
