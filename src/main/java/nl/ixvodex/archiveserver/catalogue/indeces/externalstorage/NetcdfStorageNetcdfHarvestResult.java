package nl.ixvodex.archiveserver.catalogue.indeces.externalstorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationAliasRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord;
import nl.ixvodex.util.Arguments;

/**
 * Results after the harvesting of one netcdf file
 */
public class NetcdfStorageNetcdfHarvestResult
{

    private List<LocationRecord> locationRecords;
    private List<ParameterRecord> parameterRecords;
    private List<NetcdfStorageMetaDataRecord> netcdfStorageForecastMetaDataRecords;
    private Set<LocationAliasRecord> aliases;


    /**
     * aliases is not passed to Arguments. Collections.unmodifiableSet still throws
     * NullPointerException on null, so a null set fails here as well.
     */
    public NetcdfStorageNetcdfHarvestResult(List<LocationRecord> locationRecords, List<ParameterRecord> parameterRecords, Set<LocationAliasRecord> aliases, ArrayList<NetcdfStorageMetaDataRecord> netcdfStorageForecastMetaDataRecords)
    {
        Arguments.require.notNull(locationRecords).notNull(parameterRecords).notNull(netcdfStorageForecastMetaDataRecords);
        // These are read-only views, not copies, so later changes the caller makes to the passed
        // collections remain visible through this result.
        this.locationRecords = Collections.unmodifiableList(locationRecords);
        this.parameterRecords = Collections.unmodifiableList(parameterRecords);
        this.aliases = Collections.unmodifiableSet(aliases);
        this.netcdfStorageForecastMetaDataRecords = Collections.unmodifiableList(netcdfStorageForecastMetaDataRecords);

    }


    /**
     * @return the set of alias records associated with the location records
     */
    public Set<LocationAliasRecord> getAliases()
    {
        // The field is already read-only; wrapping again only adds another view, and callers still
        // cannot modify it.
        return Collections.unmodifiableSet(aliases);
    }


    /**
     * @return the list of metadata records from the file
     */
    public List<NetcdfStorageMetaDataRecord> getNetcdfStorageForecastMetaDataRecords()
    {
        return Collections.unmodifiableList(netcdfStorageForecastMetaDataRecords);
    }

    /**
     * @return a list of location records from the file
     */
    public List<LocationRecord> getLocationRecords()
    {
        return Collections.unmodifiableList(locationRecords);
    }


    /**
     * @return a list of parameter records from the file
     */
    public List<ParameterRecord> getParameterRecords()
    {
        return Collections.unmodifiableList(parameterRecords);
    }
}
