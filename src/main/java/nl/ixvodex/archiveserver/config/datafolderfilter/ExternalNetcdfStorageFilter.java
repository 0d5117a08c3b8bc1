package nl.ixvodex.archiveserver.config.datafolderfilter;

/**
 * Common type of the external NetCDF storage filters.
 */
public interface ExternalNetcdfStorageFilter {


}
