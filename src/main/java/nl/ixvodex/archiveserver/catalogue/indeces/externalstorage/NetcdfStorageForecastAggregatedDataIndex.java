/*
 * Keeps aggregated records per pair of location id and parameter id in the Elasticsearch index
 * netcdfstorage_aggregated, holding the union of the NetCDF storage attributes reported for that
 * pair. insertOrUpdateRecord reads the existing records for the pair through term filters. It
 * leaves them alone when a single record already holds exactly the given attributes, and otherwise
 * merges, deletes and writes one new record through insertRecord. delete removes every record for
 * the pair, and getMappings defines the stored field types.
 */
package nl.ixvodex.archiveserver.catalogue.indeces.externalstorage;

import java.io.IOException;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastAggregatedMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.ElasticSearchIndexUtil;
import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.util.Arguments;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class NetcdfStorageForecastAggregatedDataIndex implements MappingProvider
{
    /**
     * Shared by the query, delete and insert calls; set once in the constructor.
     */
    private final EmbeddedClient client;
    public static final String INDEX = "netcdfstorage_aggregated";
    public static final String TYPE = "search";

    public NetcdfStorageForecastAggregatedDataIndex(EmbeddedClient client)
    {
        Arguments.require.notNull(client);

        this.client = client;
    }

    /**
     * Treats the two as equal when they have the same size and every attribute of the record is
     * found in the given set, using the set's own contains and thus NetcdfStorageAttribute
     * equality. Example: given {a, b} and a record with {a, b} it returns true; given {b, c}
     * against {a, b} the sizes match but a is missing, so false.
     */
    private static boolean compareAttributes(Set<NetcdfStorageAttribute> attributes, NetcdfStorageForecastAggregatedMetaDataRecord netcdfStorageForecastAggregatedMetaDataRecord)
    {
        if (attributes.size() != netcdfStorageForecastAggregatedMetaDataRecord.getAttributes().size())
            return false;

        for (NetcdfStorageAttribute netcdfStorageAttribute : netcdfStorageForecastAggregatedMetaDataRecord.getAttributes())
        {
            if (!attributes.contains(netcdfStorageAttribute))
                return false;
        }
        return true;
    }

    /**
     * Term filters on the keyword fields locationId and parameterId select exact values, so every
     * record for that pair is deleted, whatever its attributes.
     */
    public void delete(String locationId, String parameterId)
    {
        CatalogueQuery catalogueQuery = new CatalogueQuery();

        catalogueQuery.addTermFilter("locationId", locationId);
        catalogueQuery.addTermFilter("parameterId", parameterId);

        this.client.deleteRecords(catalogueQuery, TYPE, INDEX);
    }

    public void insertOrUpdateRecord(String locationId, String parameterId, Set<NetcdfStorageAttribute> attributes)
    {
        CatalogueQuery catalogueQuery = new CatalogueQuery();

        catalogueQuery.addTermFilter("locationId", locationId);
        catalogueQuery.addTermFilter("parameterId", parameterId);

        // More than one record may come back for a pair; the branches below handle none, exactly
        // one, and several.
        Set<NetcdfStorageForecastAggregatedMetaDataRecord> records = this.client.getRecords(catalogueQuery, TYPE, INDEX, NetcdfStorageForecastAggregatedMetaDataRecord.class);

        if (records.isEmpty())
        {
            insertRecord(locationId, parameterId, attributes);
        }
        else
            if (records.size() == 1 && compareAttributes(attributes, records.iterator().next()))
            {
                // Nothing is written when the single stored record already has exactly the given
                // attributes.
                return;
            }
            else
            {
                // The caller's set is modified: attributes of every existing record are added to
                // it, so the new record holds the union. Example: stored {a, b} and given {b, c}
                // yields {a, b, c}; stored {a, b} and given {a} yields {a, b}, rewritten
                // unchanged.
                records.forEach(record -> attributes.addAll(record.getAttributes()));
                // Old records are deleted after their attributes are copied and before the insert,
                // so the pair ends with a single record.
                this.client.deleteRecords(catalogueQuery, TYPE, INDEX);

                insertRecord(locationId, parameterId, attributes);
            }
    }

    private void insertRecord(String locationId, String parameterId, Set<NetcdfStorageAttribute> attributes)
    {
        // The record constructor takes parameterId before locationId, the reverse of this method's
        // parameters.
        NetcdfStorageForecastAggregatedMetaDataRecord netcdfStorageForecastAggregatedMetaDataRecord = new NetcdfStorageForecastAggregatedMetaDataRecord(parameterId, locationId);

        netcdfStorageForecastAggregatedMetaDataRecord.addAttributes(attributes);

        this.client.insertRecord(INDEX, TYPE, netcdfStorageForecastAggregatedMetaDataRecord);
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException
    {
        // locationId and parameterId are keyword fields so the term filters above match them
        // exactly; attributes is nested so each attribute object's properties are queried
        // together.
        return new XContentBuilder[]{XContentFactory.jsonBuilder()
            .startObject()
                .startObject(TYPE)
                    .startObject("properties")
                        .startObject("locationId")
                            .field("type", "keyword")
                        .endObject()
                        .startObject("parameterId")
                            .field("type", "keyword")
                        .endObject()
                        .startObject("externalStorageId")
                            .field("type", "keyword")
                        .endObject()
                        .startObject("excludedAttributes")
                            .field("type", "keyword")
                        .endObject()
                        .startObject("attributes")
                            .field("type", "nested")
                            .field("properties", ElasticSearchIndexUtil.getAttributesMapping())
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
        return new String[]{INDEX};
    }


    @Override
    public String[] getTypeNames()
    {
        return new String[]{TYPE};
    }

}
