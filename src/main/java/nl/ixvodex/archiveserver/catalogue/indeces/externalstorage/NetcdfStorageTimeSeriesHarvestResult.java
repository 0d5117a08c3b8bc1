/*
 * Holds the location ids, parameter id, ensemble id and ensemble member ids of one harvest result,
 * set once in the constructor and only read afterwards.
 */
package nl.ixvodex.archiveserver.catalogue.indeces.externalstorage;

import java.util.Collections;
import java.util.List;

public class NetcdfStorageTimeSeriesHarvestResult {

    private List<String> locationId = null;
    private String parameterId = null;
    private String ensembleId = null;
    private List<String> ensembleMemberId = null;

    public NetcdfStorageTimeSeriesHarvestResult(List<String> locationId, String parameterId, String ensembleId, List<String> ensembleMemberId) {
        // Wrapping gives read-only views; a null list throws NullPointerException here, and later
        // changes to the caller's own list still show through.
        this.locationId = Collections.unmodifiableList(locationId);
        this.parameterId = parameterId;
        this.ensembleId = ensembleId;
        this.ensembleMemberId = Collections.unmodifiableList(ensembleMemberId);
    }

    public List<String> getLocationId() {
        // Wrapping again just returns another read-only view over the same list.
        return Collections.unmodifiableList(locationId);
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getEnsembleId() {
        return ensembleId;
    }

    public List<String> getEnsembleMemberId() {
        return Collections.unmodifiableList(ensembleMemberId);
    }
}
