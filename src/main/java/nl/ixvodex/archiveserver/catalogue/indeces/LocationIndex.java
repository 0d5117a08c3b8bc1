/*
 * Buffers location records in a concurrent set and writes them to the "location" index in batches.
 * addLocations passes each record to insert, which calls flush once the buffer holds more than
 * 6000 entries; flush can also be called directly. Flush refreshes the index and then queries each
 * buffered record by locationId and externalNetcdfStorageId. It leaves a single existing match
 * untouched, deletes all matches when there are several, and inserts the record whenever it
 * deleted matches or found none. Finally it clears the buffer.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class LocationIndex implements RegionConfigIndex<LocationRecord> {

	private final EmbeddedClient client;

	public static final String INDEX = "location";
	public static final String TYPE = "search";

	/**
	 * Pending records waiting for flush; the ConcurrentHashMap-backed set gives weakly consistent
	 * iteration, so adding during forEach does not throw.
	 */
	private final Set<LocationRecord> locationRecords;

	public LocationIndex(final EmbeddedClient client) {
		this.client = client;
		locationRecords = Collections.newSetFromMap(new ConcurrentHashMap<>());
	}

	/**
	 * Builds a single mapping for the search type: the ids are exact-match keywords, the
	 * coordinates are floats and the creation time is a long.
	 */
	@Override
	public XContentBuilder[] getMappings() throws IOException {
		return new XContentBuilder[]{
				XContentFactory.jsonBuilder()
						.startObject()
						.startObject(TYPE)
						.startObject("properties")
						.startObject("locationId")
						.field("type", "keyword")
						.endObject()
						.startObject("locationName")
						.field("type", "keyword")
						.endObject()
						.startObject("lat")
						.field("type", "float")
						.endObject()
						.startObject("lon")
						.field("type", "float")
						.endObject()
						.startObject("externalNetcdfStorageId")
						.field("type", "keyword")
						.endObject()
						.startObject("elasticSearchRecordCreationTime")
						.field("type", "long")
						.endObject()
						.endObject()
						.endObject()
						.endObject()
		};
	}
	
	private void insert(final LocationRecord locationRecord) {
		locationRecords.add(locationRecord);

		// The check is strictly greater, so it is the 6001st buffered record that triggers the
		// flush.
		if (locationRecords.size() > 6000) {
			flush();
		}
	}

	@Override
	public void flush() {
		// Refreshes first so that records written earlier are visible to the duplicate queries
		// below.
		client.refresh();
		client.flushIndex();

		locationRecords.forEach(locationRecord -> {

			final CatalogueQuery catalogueQuery = new CatalogueQuery();
			catalogueQuery.addTermFilter("locationId", locationRecord.getLocationId());
			catalogueQuery.addTermFilter("externalNetcdfStorageId", locationRecord.getExternalNetcdfStorageId());

			final Set<LocationRecord> records = client.getRecords(catalogueQuery, TYPE, INDEX, LocationRecord.class);
			// Exactly one stored copy means the record is already indexed.
			if (records.size() == 1) {
				return;
			}

			// Several copies are all deleted and then one copy is inserted; zero matches skips the
			// delete and goes straight to the insert.
			if (records.size() > 1) {
				client.deleteRecords(catalogueQuery, TYPE, INDEX);
			}

			insertRecord(locationRecord);
		});

		locationRecords.clear();

	}

	private void insertRecord(final LocationRecord locationRecord) {
		client.insertRecord(INDEX, TYPE, locationRecord);
	}

	@Override
	public String[] getIndexName() {
		return new String[]{INDEX};
	}

	@Override
	public String[] getTypeNames() {
		return new String[]{TYPE};
	}

	public void addLocations(List<LocationRecord> records) {
		for (int i = 0; i < records.size(); i++) {
			insert(records.get(i));
		}
	}
}
