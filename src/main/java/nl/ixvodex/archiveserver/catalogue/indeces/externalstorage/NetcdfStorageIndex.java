package nl.ixvodex.archiveserver.catalogue.indeces.externalstorage;

import java.util.List;

import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;

public interface NetcdfStorageIndex extends MappingProvider
{
    /**
     * Delete the records from the catalogue for the relative file path in the given folder
     * which has the given storage identifier
     *
     * @param storageIdentifier       identifier of the external storage directory
     * @param relativePathNetcdfFile  relative path to the file in the storage directory
     */
    public void deleteRecords(String storageIdentifier, String relativePathNetcdfFile);

    /**
     * Create new records for all external netcdf series
     *
     * @param netcdfStorageForecastMetaDataRecords  list of metadata records
     */
    public void insertRecords(List<NetcdfStorageMetaDataRecord> netcdfStorageForecastMetaDataRecords);

    /**
     * Get a list of records that are for the relative file path in the given folder
     * which has the given storage identifier
     *
     * @param relativeFile       relative path to the file
     * @param storageIdentifier  identifier of the external storage directory
     *
     * @return a list of metadata records
     */
    public List<NetcdfStorageMetaDataRecord> getExternalNetcdfStorageMetaDataRecord(String relativeFile, String storageIdentifier);

}
