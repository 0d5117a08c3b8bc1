/*
 * Holds the catalogue references and data set entries of one parsed catalogue, kept as private
 * copies and exposed only through read-only views.
 */
package nl.ixvodex.archiveserver.schedule.tasks.harvester;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CatalogueParseResult {
	private Set<String> catalogueRefs;
	private Set<String> dataSets;

	public CatalogueParseResult(Set<String> catalogueRefs, Set<String> dataSets) {
		// Copying into new sets means later changes to the caller's sets do not reach this result;
		// a null argument makes the HashSet constructor throw a NullPointerException.
		this.catalogueRefs = new HashSet<>(catalogueRefs);
		this.dataSets = new HashSet<>(dataSets);
	}
	
	public Set<String> getDataSets() {
		return Collections.unmodifiableSet(this.dataSets);
	}

	public Set<String> getCatalogueRefs() {
		return Collections.unmodifiableSet(this.catalogueRefs);
	}
}
