/*
 * Holds what harvesting one NetCDF file produced: the file itself, its time series records, a set
 * of ensemble strings, and its open archive attributes, all set once through the constructor.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttribute;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

public class OpenArchiveNetcdfHarvestResult {
    private File file;
    private List<TimeSeriesRecord> timeSeriesRecords;
    private Set<String> ensembles;
    private List<OpenArchiveAttribute> openArchiveAttributes;

    public OpenArchiveNetcdfHarvestResult(File file, List<TimeSeriesRecord> timeSeriesRecords, Set<String> ensembles, List<OpenArchiveAttribute> openArchiveAttributes) {
        this.file = file;
        this.timeSeriesRecords = timeSeriesRecords;
        this.ensembles = ensembles;
        this.openArchiveAttributes = openArchiveAttributes;
    }
}
