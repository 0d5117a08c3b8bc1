package nl.ixvodex.archiveserver.catalogue.indeces.externalstorage;

import java.util.List;

import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;

/**
 * Catalogue helpers of the external NetCDF storage indices: the records of one file of one storage are found by its relative
 * path and the storage id (keyword fields relativePathNetcdfFile and externalStorageId in every netcdfstorage mapping).
 */
public final class ExternalNetcfStorageUtil {

    private ExternalNetcfStorageUtil() {
    }

    public static CatalogueQuery createCatalogueQuery(String relativeFile, String storageIdentifier) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("relativePathNetcdfFile", relativeFile);
        catalogueQuery.addTermFilter("externalStorageId", storageIdentifier);
        return catalogueQuery;
    }

    public static void deleteRecords(String relativePathNetcdfFile, String storageIdentifier, String type, String index, EmbeddedClient client) {
        client.deleteRecords(createCatalogueQuery(relativePathNetcdfFile, storageIdentifier), type, index);
    }

    /** Queues the records; the caller sends them with flushRequests() at the end of its run. */
    public static void insertRecords(String index, String type, EmbeddedClient client, List<NetcdfStorageMetaDataRecord> records) {
        records.forEach(record -> client.insertRecord(index, type, record));
    }
}
