/*
 * Carries the result of a harvest post-processing run: a count of deleted documents and a map from
 * strings to string sets, both fixed at construction.
 */
package nl.ixvodex.archiveserver.schedule.tasks.harvester;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PostProcessHarvestRunResult {
	private final int deletedDocuments;

	private Map<String, Set<String>> attributes = new HashMap<>();
	public PostProcessHarvestRunResult(int deletedDocuments, Map<String, Set<String>> attributes) {
		this.deletedDocuments = deletedDocuments;
		// unmodifiableMap wraps without copying, so changes to the caller's map stay visible here,
		// and the inner sets remain modifiable.
		this.attributes = Collections.unmodifiableMap(attributes);
	}

	public int getDeletedDocuments() {
		return deletedDocuments;
	}

	public Map<String, Set<String>> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}
}
