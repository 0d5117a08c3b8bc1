/*
 * Defines the Elasticsearch index for simulated forecast NetCDF metadata records, using the
 * constants INDEX and TYPE for its mapping, names, inserts and lookups. Unlike the observed index
 * it implements only MappingProvider, so it has no delete method, and its mapping declares just
 * five fields. Inserts go straight to the EmbeddedClient one record at a time. Lookups reuse
 * ExternalNetcfStorageUtil to build the query.
 */
package nl.ixvodex.archiveserver.catalogue.indeces.externalstorage;

import java.io.IOException;
import java.util.List;

import nl.ixvodex.archive.client.ElasticRequestParameters;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageSimulatedForecastMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class NetcdfStorageSimulatedForecastingIndex implements MappingProvider
{

    private final EmbeddedClient client;
    public static final String INDEX = "simulated_forecast_netcdfstorage";
    public static final String TYPE = "search";

    public NetcdfStorageSimulatedForecastingIndex(EmbeddedClient client)
    {
        this.client = client;
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException
    {
        // Only these five fields get explicit types. The identifiers are keyword for exact
        // matching, and the size and creation time are long.
        return new XContentBuilder[]{XContentFactory.jsonBuilder()
            .startObject()
                .startObject(TYPE)
                    .startObject("properties")
                        .startObject("relativePathNetcdfFile")
                            .field("type", "keyword")
                        .endObject()
                        .startObject("taskRunId")
                            .field("type", "keyword")
                        .endObject()
                        .startObject("externalStorageId")
                            .field("type", "keyword")
                        .endObject()
                        .startObject("fileSize")
                            .field("type", "long")
                        .endObject()

                        .startObject("elasticSearchRecordCreationTime")
                            .field("type", "long")
                        .endObject()
                    .endObject()
                .endObject()
            .endObject()};
    }

    @Override
    public String[] getIndexName()
    {
        // The single-element arrays here and in getTypeNames tie this provider to one index and
        // one type.
        return new String[]{INDEX};
    }

    @Override
    public String[] getTypeNames()
    {
        return new String[]{TYPE};
    }

    public void insertRecords(List<NetcdfStorageSimulatedForecastMetaDataRecord> netcdfStorageForecastMetaDataRecords)
    {
        // Each record is sent in its own insertRecord call, in list order; an empty list makes no
        // calls.
        netcdfStorageForecastMetaDataRecords.forEach(record -> client.insertRecord(INDEX, TYPE, record));
    }

    public List<NetcdfStorageSimulatedForecastMetaDataRecord> getExternalNetcdfStorageMetaDataRecord(String relativeFile, String storageIdentifier)
    {
        // The query is built the same way as in the observed index, and the hits are read back as
        // NetcdfStorageSimulatedForecastMetaDataRecord instances.
        CatalogueQuery catalogueQuery = ExternalNetcfStorageUtil.createCatalogueQuery(relativeFile, storageIdentifier);
        // The third builder argument, 1000, is fixed and does not depend on the caller.
        ElasticRequestParameters.ElasticRequestParametersBuilder elasticRequestParametersBuilder = new ElasticRequestParameters.ElasticRequestParametersBuilder(INDEX, TYPE, 1000);

        return client.getRecords(catalogueQuery, elasticRequestParametersBuilder.build(), NetcdfStorageSimulatedForecastMetaDataRecord.class);
    }
}
