/*
 * Collects location alias triples in memory. On flush, it writes each triple to the location alias
 * index unless a matching record is already there, then clears the buffer.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.regionconfig.LocationAliasRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.util.TripleKey;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class LocationAliasesIndex implements RegionConfigIndex<LocationRecord> {

	private final EmbeddedClient client;

	public static final String INDEX = "location_alias";
	public static final String TYPE = "search";

	/**
	 * Pending triples of location id, alias and location group identifier, held until flush.
	 */
	private final Set<TripleKey<String, String, String>> locationAliases;

	public LocationAliasesIndex(final EmbeddedClient client) {
		this.client = client;
		locationAliases = new HashSet<>();
	}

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
						.startObject("alias")
						.field("type", "keyword")
						.endObject()
						.startObject("locationGroupIdentifier")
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

	/**
	 * Only buffers the triple; nothing reaches the index until flush is called.
	 */
	public void insert(final String locationId, final String alias, final String locationGroupIdentifier) {
		TripleKey<String, String, String> key = new TripleKey<>(locationId, alias, locationGroupIdentifier);
		locationAliases.add(key);
	}

	@Override
	public void flush() {

		// Refreshing first makes recently written records visible to the search below, so triples
		// already stored are found and skipped.
		client.refresh();
		client.flushIndex();

		locationAliases.forEach(locationAlias -> {

			final CatalogueQuery catalogueQuery = new CatalogueQuery();
			final String locationId = locationAlias.getKey0();
			final String alias = locationAlias.getKey1();
			final String locationGroupIdentifier = locationAlias.getKey2();
			catalogueQuery.addTermFilter("locationId", locationId);
			catalogueQuery.addTermFilter("alias", alias);
			catalogueQuery.addTermFilter("locationGroupIdentifier", locationGroupIdentifier);

			// A non-empty result ends the lambda for this triple only; the other triples are still
			// processed.
			final Set<LocationAliasRecord> records = client.getRecords(catalogueQuery, TYPE, INDEX, LocationAliasRecord.class);
			if (!records.isEmpty()) {
				return;
			}

			client.deleteRecords(catalogueQuery);

			// The record takes the current time as its creation time, and its constructor takes
			// the group identifier before the alias.
			client.insertRecord(INDEX, TYPE, new LocationAliasRecord(locationId, locationGroupIdentifier, alias, System.currentTimeMillis()));


		});

		// Clearing after the loop means each buffered triple is checked once per flush.
		locationAliases.clear();
	}

	@Override
	public String[] getIndexName() {
		return new String[]{INDEX};
	}

	@Override
	public String[] getTypeNames() {
		return new String[]{TYPE};
	}
}
