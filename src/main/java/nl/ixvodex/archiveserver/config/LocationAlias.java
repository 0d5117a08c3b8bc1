/*
 * Pairs an nc variable name with a location group identifier, both required to be non-null at
 * construction and held in final fields afterwards.
 */
package nl.ixvodex.archiveserver.config;

import nl.ixvodex.util.Arguments;

public class LocationAlias {

    private final String ncVariable;
    private final String locationGroupIdentifier;

    public LocationAlias(String ncVariable, String locationGroupIdentifier) {
        // Both arguments are checked in one chained call before either field is assigned.
        Arguments.require
                .notNull(ncVariable)
                .notNull(locationGroupIdentifier);

        this.ncVariable = ncVariable;
        this.locationGroupIdentifier = locationGroupIdentifier;
    }

    public String getNcVariable() {
        return ncVariable;
    }

    public String getLocationGroupIdentifier() {
        return locationGroupIdentifier;
    }
}
