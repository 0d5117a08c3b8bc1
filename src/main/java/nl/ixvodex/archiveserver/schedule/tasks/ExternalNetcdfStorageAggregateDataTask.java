/*
 * Builds aggregated attribute records from the external NetCDF storage records in the catalogue.
 * The first pass reads all forecast and observed storage records and builds one attribute record
 * per storage id and attribute key, holding its values. A key whose values exceed the storage's
 * limit is marked in excludedAttributes, and the records are then stored in the attributes index.
 * The second pass runs for each configured storage. It collects the allowed attributes per
 * location and parameter and writes them to the forecast aggregated data index. The second pass
 * reads the exclusions made by the first, so the passes must run in this order.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;
import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttributeRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageObservedMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.NetcdfStorageAttributesIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageForecastAggregatedDataIndex;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorage;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorages;
import nl.ixvodex.util.Box;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalNetcdfStorageAggregateDataTask implements ArchiveTask {
	private static final Logger log = LogManager.getLogger();
	public static final String TASK_ID = "netCDF storage aggregate data task";
	private String message = null;
	private NetcdfStorageForecastAggregatedDataIndex netcdfStorageForecastAggregatedDataIndex;
	private NetcdfStorageAttributesIndex netcdfStorageAttributesIndex;
	private EmbeddedClient client;
	private ExternalNetcdfStorages externalNetcdfStorages;
	/**
	 * Storage id and attribute key pairs marked excluded during the first pass; the second pass
	 * filters with them.
	 */
	private final Set<Box<String, String>> excludedAttributes = new HashSet<>();
	/**
	 * For each location id and parameter id, the union of allowed attributes over all records of
	 * the current storage; cleared for each storage.
	 */
	private final Map<Box<String, String>, Set<NetcdfStorageAttribute>> attributesPerLocationPerParameter = new HashMap<>();
	/**
	 * One attribute record per storage id and attribute key, with the values collected in the
	 * first pass.
	 */
	private final Map<Box<String, String>, NetcdfStorageAttributeRecord> allAttributes = new HashMap<>();

	/**
	 * Replaces the storage configuration that the next run will read.
	 */
	public void updateNetcdfStorage(ExternalNetcdfStorages externalNetcdfStorages) {
		this.externalNetcdfStorages = externalNetcdfStorages;
	}

	public ExternalNetcdfStorageAggregateDataTask(final NetcdfStorageForecastAggregatedDataIndex netcdfStorageForecastAggregatedDataIndex,
	                                              final NetcdfStorageAttributesIndex netcdfStorageAttributesIndex, final EmbeddedClient client,
	                                              final ExternalNetcdfStorages externalNetcdfStorages) {
		this.netcdfStorageForecastAggregatedDataIndex = netcdfStorageForecastAggregatedDataIndex;
		this.netcdfStorageAttributesIndex = netcdfStorageAttributesIndex;
		this.client = client;
		this.externalNetcdfStorages = externalNetcdfStorages;
	}

	/**
	 * With the client and indexes set to null, runTask cannot run again on this instance.
	 */
	@Override
	public void dispose() {
		client = null;
		netcdfStorageForecastAggregatedDataIndex = null;
		netcdfStorageAttributesIndex = null;
	}

	@Override
	public String getId() {
		return TASK_ID;
	}

	@Override
	public boolean runTask() throws Exception {
		// The per-location map is not cleared here, because the loop below clears it for each
		// storage.
		excludedAttributes.clear();
		allAttributes.clear();
		client.retrieveAllRecords("forecast_netcdfstorage", "search", this::processAllAttributes, NetcdfStorageForecastMetaDataRecord.class);
		client.retrieveAllRecords("observed_netcdfstorage", "search", this::processAllAttributes, NetcdfStorageObservedMetaDataRecord.class);
		message = "storing attributes in the catalogue";
		allAttributes.forEach((key, value) -> {netcdfStorageAttributesIndex.insertRecord(value);});
		// Flush and refresh make the stored documents visible to the searches that follow.
		client.flushRequests();
		client.refresh();
		// Shared across all storages, so the existing aggregate of a location and parameter is
		// deleted only the first time that pair appears in a run. If storages A and B both have
		// L1/P1, A deletes and inserts, and B only calls insertOrUpdateRecord.
		Set<Box<String, String>> deletedLocationParameters = new HashSet<>();
		for (int i = 0; i < externalNetcdfStorages.externalStoragesCount(); i++) {
			client.flushRequests();
			client.refresh();
			attributesPerLocationPerParameter.clear();
			CatalogueQuery catalogueQuery = new CatalogueQuery();
			// The same storage-id filter is used for both the forecast and the observed records.
			catalogueQuery.addTermFilter("externalStorageId", externalNetcdfStorages.getExternalNetcdfForecastStorage(i).getId());
			client.retrieveAllRecords("forecast_netcdfstorage", "search", this::processLocationAndParameterAttributes, catalogueQuery,
			                          NetcdfStorageForecastMetaDataRecord.class);
			client.retrieveAllRecords("observed_netcdfstorage", "search", this::processLocationAndParameterAttributes, catalogueQuery,
			                          NetcdfStorageObservedMetaDataRecord.class);
			message = "storing location and parameter attributes in the catalogue";
			for (Map.Entry<Box<String, String>, Set<NetcdfStorageAttribute>> entry : attributesPerLocationPerParameter.entrySet()) {
				try {
					final Box<String, String> box = entry.getKey();
					final String locationId = box.getObject0();
					final String parameterId = box.getObject1();
					final Set<NetcdfStorageAttribute> attributesSet = entry.getValue();
					if (deletedLocationParameters.add(box)) {
						netcdfStorageForecastAggregatedDataIndex.delete(locationId, parameterId);
						client.refresh();
					}
					netcdfStorageForecastAggregatedDataIndex.insertOrUpdateRecord(locationId, parameterId, attributesSet);
				} catch (Exception e) {
					log.error("An error was thrown when inserting aggregated meta records into elastic");
					log.error(e);
				}
			}
		}
		client.flushRequests();
		client.refresh();
		message = "Task finished";
		return true;
	}

	private void processLocationAndParameterAttributes(List<ElasticSearchRecord> records) {
		records.forEach(record -> {
			NetcdfStorageMetaDataRecord metaDataRecord = (NetcdfStorageMetaDataRecord) record;
			String externalStorageId = metaDataRecord.getExternalStorageId();
			ExternalNetcdfStorage externalNetcdfForecastStorage = externalNetcdfStorages.getExternalNetcdfForecastStorage(externalStorageId);
			message = "processing location and parameter attributes for file:" + metaDataRecord.getRelativePathNetcdfFile();
			List<NetcdfStorageAttribute> attributes = metaDataRecord.getAttributes();
			ArrayList<NetcdfStorageAttribute> allowedAttributes = new ArrayList<>();
			for (NetcdfStorageAttribute netcdfStorageAttribute : attributes) {
				String key = netcdfStorageAttribute.getKey();
				// A key is dropped when it is always excluded, or when it is not always included
				// and the first pass marked it. A marked key that is always included is kept.
				if (externalNetcdfForecastStorage.isAlwaysExcludedAttribute(key) || !externalNetcdfForecastStorage.isAlwaysIncludedAttribute(key) && excludedAttributes
						.contains(new Box<>(externalStorageId, key)))
					continue;
				allowedAttributes.add(netcdfStorageAttribute.intern());
			}
			List<String> locationIds = metaDataRecord.getLocationIds();
			locationIds.forEach(locationId -> {
				// Null and empty location ids are skipped.
				if (locationId != null && !locationId.isEmpty()) {
					String locationIntern = locationId.intern();
					String parameterIntern = metaDataRecord.getParameterId();
					Box<String, String> locationParameterKey = new Box<>(locationIntern, parameterIntern);
					// The set is created only on the first occurrence of a pair, so attributes
					// from several files merge into it.
					attributesPerLocationPerParameter.putIfAbsent(locationParameterKey, new HashSet<>());
					attributesPerLocationPerParameter.get(locationParameterKey).addAll(allowedAttributes);
				}
			});

		});

	}

	private void processAllAttributes(List<ElasticSearchRecord> records) {
		records.forEach(record -> {
			NetcdfStorageMetaDataRecord metaDataRecord = (NetcdfStorageMetaDataRecord) record;
			String externalStorageId = metaDataRecord.getExternalStorageId();
			message = "processing attributes for file:" + metaDataRecord.getRelativePathNetcdfFile();
			List<NetcdfStorageAttribute> attributes = metaDataRecord.getAttributes();
			attributes.forEach(att -> {
				ExternalNetcdfStorage externalNetcdfForecastStorage = externalNetcdfStorages.getExternalNetcdfForecastStorage(externalStorageId);
				String attributeId = att.getKey();
				// Always-excluded keys are neither recorded nor counted.
				if (externalNetcdfForecastStorage.isAlwaysExcludedAttribute(attributeId)) return;
				Box<String, String> key = new Box<>(externalStorageId, attributeId);
				// Once a key is marked, its further values are ignored.
				if (excludedAttributes.contains(key)) return;
				allAttributes.putIfAbsent(key,
				                          new NetcdfStorageAttributeRecord(key.getObject1(),
				                                                           externalStorageId));
				// Always-included keys get an unlimited cap, so the value count never marks them.
				int max = externalNetcdfForecastStorage.isAlwaysIncludedAttribute(attributeId) ? Integer.MAX_VALUE :
				          externalNetcdfForecastStorage.getMaximumUniqueAttributeValues();
				// When addValue returns true, the key is marked in excludedAttributes.
				boolean excluded = allAttributes.get(key).addValue(att.getValue(), max);
				if (excluded) {
					excludedAttributes.add(new Box<>(externalStorageId, attributeId));
				}
			});

		});

	}

	@Override
	public String getCurrentStatus() {
		return message;
	}

	/**
	 * The given text becomes the status that getCurrentStatus returns.
	 */
	@Override
	public void endTask(final String message) {
		this.message = message;
	}
	
	@Override
	public String getTaskGroupId() {
		return ElasticSearchHarvesterTask.HARVESTER_GROUP_ID;
	}
}
