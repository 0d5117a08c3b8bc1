/*
 * Reads the optional ExternalStorages.xml file in a config folder and turns its unmarshalled
 * content into an ExternalStorages object holding CF-compliant NetCDF storages and simulated
 * forecasting NetCDF storages. readFromConfigFolder drives the flow. Each CF-compliant entry goes
 * through createExternalNetcdfStorage, which takes a builder from getBuilder and fills it with
 * attributes, filters, the attribute mapping and location aliases. Simulated entries are built
 * inline. Local folder paths pass through resolveTag, which uses '$' as both tag delimiters and
 * Java system properties as the lookup. The result is paired with a flag that is true only when
 * reading failed, and in that case both storage lists are empty.
 */
package nl.ixvodex.archiveserver.config;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archiveserver.config.datafolderfilter.ExternalNetcdfStorageDataFolderFilter;
import nl.ixvodex.archiveserver.config.datafolderfilter.ExternalNetcdfStorageDataFolderFilterFactory;
import nl.ixvodex.archiveserver.config.datafolderfilter.ExternalNetcdfStorageFileNameFilter;
import nl.ixvodex.fews.castor.archive.AttributeMappingComplexType;
import nl.ixvodex.fews.castor.archive.ExternalCFCompliantNetCDFStorageComplexType;
import nl.ixvodex.fews.castor.archive.ExternalCFCompliantNetCDFStorageComplexTypeChoice;
import nl.ixvodex.fews.castor.archive.ExternalStorageComplexType;
import nl.ixvodex.fews.castor.archive.LocationAliasesComplexType;
import nl.ixvodex.fews.castor.archive.SimulatedForecastingNetcdfStorageComplexType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.text.Translator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ExternalStorageFactory {
	private static final Logger log = LogManager.getLogger();

	/**
	 * Maps a tag name to the Java system property of that name; System.getProperty returns null
	 * when the property is unset.
	 */
	private static final Translator translator = System::getProperty;

	/**
	 * A ParseException from tag replacement is swallowed and the input is returned unchanged, so a
	 * malformed tag leaves the path literal instead of failing the whole config read.
	 */
	private static String resolveTag(String tag) {
		try {
			return TextUtils.replaceTags(tag, '$', '$', translator);
		}
		catch (ParseException e) {
			return tag;
		}
	}

	/**
	 * Not instantiable; all behaviour is in static methods.
	 */
	private ExternalStorageFactory() {
	}

	/**
	 * Returns the storages boxed with an error flag. A missing file is not an error and yields
	 * empty lists with the flag false. Any exception yields empty lists with the flag true.
	 */
	public static Box<ExternalStorages, Boolean> readFromConfigFolder(File configFolder) {
		File configFile = new File(configFolder, "ExternalStorages.xml");
		if (!configFile.exists()) {
			// Fresh empty lists are passed, so each result gets its own list instances.
			return createExternalStorage(new ArrayList<>(), new ArrayList<>(), false);
		}

		try {
			ExternalStorageComplexType externalStorageComplexType = (ExternalStorageComplexType) ArchiveCastorUtils.unmarshal(configFile, ExternalStorageComplexType.class);
			ArrayList<ExternalNetcdfStorage> list = new ArrayList<>();
			// Storages are appended in the order they appear in the XML.
			for (int i = 0; i < externalStorageComplexType.getExternalCFCompliantNetCDFStorageCount(); i++) {
				ExternalCFCompliantNetCDFStorageComplexType netcdfExternalStorageComplexType = externalStorageComplexType.getExternalCFCompliantNetCDFStorage(i);
				createExternalNetcdfStorage(list, netcdfExternalStorageComplexType);
			}

			ArrayList<SimulatedForecastingNetcdfStorage> simulatedNetcdfStorages = new ArrayList<>();
			for (int i = 0; i < externalStorageComplexType.getSimulatedForecastingNetcdfStorageCount(); i++) {
				SimulatedForecastingNetcdfStorageComplexType simulatedForecastingNetcdfStorageComplexType = externalStorageComplexType.getSimulatedForecastingNetcdfStorage(i);

				String id = simulatedForecastingNetcdfStorageComplexType.getId();
				// Tags are resolved before the string is wrapped in a File, so the File sees the
				// substituted path.
				String folder = resolveTag(simulatedForecastingNetcdfStorageComplexType.getDataFolder());

				ExternalNetcdfStorageDataFolderFilter externalNetcdfStorageDataFolderFilter =
					ExternalNetcdfStorageDataFolderFilterFactory.createDataFolderFilterFromCastor(simulatedForecastingNetcdfStorageComplexType.getDataFolderFilter());

				ExternalNetcdfStorageFileNameFilter externalNetcdfStorageFileNameFilter =
					ExternalNetcdfStorageDataFolderFilterFactory.createFileNameFilterFromCastor(simulatedForecastingNetcdfStorageComplexType.getFileNameFilter());

				SimulatedForecastingNetcdfStorage simulatedForecastingNetcdfStorage = new SimulatedForecastingNetcdfStorage(
					id,
					new File(folder),
					externalNetcdfStorageDataFolderFilter,
					externalNetcdfStorageFileNameFilter
				);
				simulatedNetcdfStorages.add(simulatedForecastingNetcdfStorage);
			}

			return createExternalStorage(list, simulatedNetcdfStorages, false);
		}
		catch (Exception e) {
			log.error("The following error occurred when trying to create the external storage");
			// The first call logs a fixed message; the second logs the exception object itself.
			log.error(e);
			return createExternalStorage(new ArrayList<>(), new ArrayList<>(), true);
		}
	}

	/**
	 * Builds one ExternalNetcdfStorage and appends it to the caller's list. The builder is created
	 * first, because its constructor fixes the id and the source (folder or THREDDS URLs). All
	 * setters run before build().
	 */
	private static void createExternalNetcdfStorage(ArrayList<ExternalNetcdfStorage> list, ExternalCFCompliantNetCDFStorageComplexType netcdfExternalStorageComplexType) {
		ExternalNetcdfStorage.ExternalNetcdfStorageBuilder externalNetcdfStorageBuilder;
		externalNetcdfStorageBuilder = getBuilder(netcdfExternalStorageComplexType);
		Set<Box<String, String>> attributes = createAttributeSet(netcdfExternalStorageComplexType);
		externalNetcdfStorageBuilder.setAttributes(attributes);

		externalNetcdfStorageBuilder.setArchiveTimeSeriesType(netcdfExternalStorageComplexType.getTimeSeriesType());
		externalNetcdfStorageBuilder.setMaximumUniqueAttributeValues(netcdfExternalStorageComplexType.getMaxAllowedUniqueAttributeValues());
		// An absent prefix becomes the literal string "none" rather than null. For example, an
		// entry without a layerLocationPrefix element gives the builder "none".
		String layerLocationPrefix = netcdfExternalStorageComplexType.getLayerLocationPrefix() != null ? netcdfExternalStorageComplexType.getLayerLocationPrefix() : "none";
		externalNetcdfStorageBuilder.setLayerLocationPrefix(layerLocationPrefix);
		ExternalNetcdfStorageDataFolderFilter externalNetcdfStorageDataFolderFilter = ExternalNetcdfStorageDataFolderFilterFactory.createDataFolderFilterFromCastor(netcdfExternalStorageComplexType.getDataFolderFilter());
		externalNetcdfStorageBuilder.setExternalNetcdStorageDataFolderFilter(externalNetcdfStorageDataFolderFilter);
		ExternalNetcdfStorageFileNameFilter externalNetcdfStorageFileNameFilter = ExternalNetcdfStorageDataFolderFilterFactory.createFileNameFilterFromCastor(netcdfExternalStorageComplexType.getFileNameFilter());
		externalNetcdfStorageBuilder.setExternalNetcdStorageFileNameFilter(externalNetcdfStorageFileNameFilter);

		externalNetcdfStorageBuilder.setForecastTimePattern(netcdfExternalStorageComplexType.getForecastTimeDateTimePattern());

		// The excluded ids are added first and the included ids second, each in configuration
		// order.
		for (int j = 0; j < netcdfExternalStorageComplexType.getAlwaysExcludedAttributeIdCount(); j++) {
			externalNetcdfStorageBuilder.addAlwaysExcludedAttribute(netcdfExternalStorageComplexType.getAlwaysExcludedAttributeId(j));
		}

		for (int j = 0; j < netcdfExternalStorageComplexType.getAlwaysIncludedAttributeIdCount(); j++) {
			externalNetcdfStorageBuilder.addAlwaysIncludedAttribute(netcdfExternalStorageComplexType.getAlwaysIncludedAttributeId(j));
		}

		AttributeMappingComplexType attributeMapping = netcdfExternalStorageComplexType.getAttributeMapping();
		// Each mapping value names the NetCDF attribute that supplies that time-series property;
		// the values are passed to the builder unchanged.
		externalNetcdfStorageBuilder.setAttributeForModuleInstanceId(attributeMapping.getModuleInstanceId());
		externalNetcdfStorageBuilder.setAttributeForAreaId(attributeMapping.getAreaId());
		externalNetcdfStorageBuilder.setAttributeForSourceId(attributeMapping.getSourceId());
		externalNetcdfStorageBuilder.setAttributeForQualifiers(attributeMapping.getQualifiersId());
		externalNetcdfStorageBuilder.setAttributeForTimeStep(attributeMapping.getTimeStepId());
		externalNetcdfStorageBuilder.setAttributeForEnsembleId(attributeMapping.getEnsembleId());
		externalNetcdfStorageBuilder.setAttributeForGridId(attributeMapping.getGridId());
		externalNetcdfStorageBuilder.setAttributeForTaskRunId(attributeMapping.getTaskRunId());
		externalNetcdfStorageBuilder.setAttributeForWorkflowId(attributeMapping.getWorkflowId());

		// Each configured alias becomes a LocationAlias pairing a NetCDF variable with a location
		// group identifier, added in array order.
		Arrays.stream(netcdfExternalStorageComplexType.getLocationAliases()).forEach(locationAliasesComplexType -> addLocationAliasesToBuilder(externalNetcdfStorageBuilder, locationAliasesComplexType));

		ExternalNetcdfStorage externalNetcdfStorage = externalNetcdfStorageBuilder.build();

		list.add(externalNetcdfStorage);
	}

	/**
	 * Adapter for the stream in createExternalNetcdfStorage, so the lambda needs no inline
	 * construction.
	 */
	private static void addLocationAliasesToBuilder(ExternalNetcdfStorage.ExternalNetcdfStorageBuilder externalNetcdfStorageBuilder, LocationAliasesComplexType locationAliasesComplexType) {
		LocationAlias locationAlias = new LocationAlias(locationAliasesComplexType.getNcVariable(), locationAliasesComplexType.getLocationGroupIdentifier());
		externalNetcdfStorageBuilder.addLocationAlias(locationAlias);
	}

	/**
	 * Chooses the builder constructor from the XML choice. A non-null dataFolder selects a local
	 * folder; otherwise the THREDDS catalogue group supplies the URLs.
	 */
	private static ExternalNetcdfStorage.ExternalNetcdfStorageBuilder getBuilder(ExternalCFCompliantNetCDFStorageComplexType netcdfExternalStorageComplexType) {
		String id = netcdfExternalStorageComplexType.getId();

		ExternalCFCompliantNetCDFStorageComplexTypeChoice externalCFCompliantNetCDFStorageComplexTypeChoice = netcdfExternalStorageComplexType.getExternalCFCompliantNetCDFStorageComplexTypeChoice();
		String dataFolder = externalCFCompliantNetCDFStorageComplexTypeChoice.getDataFolder();
		if (dataFolder == null) {
			// The URLs are used as read; only the local folder path goes through tag resolution.
			String fileServerURL = externalCFCompliantNetCDFStorageComplexTypeChoice.getThreddsCatalogueGroup().getThreddsFileServerURL();
			String threddsServerURL = externalCFCompliantNetCDFStorageComplexTypeChoice.getThreddsCatalogueGroup().getThredsCatalogueURL();
			// The constructor takes the catalogue URL before the file server URL, the reverse of
			// the order in which they are read above.
			return new ExternalNetcdfStorage.ExternalNetcdfStorageBuilder(id, threddsServerURL, fileServerURL);
		} else {
			dataFolder = resolveTag(dataFolder);
			return new ExternalNetcdfStorage.ExternalNetcdfStorageBuilder(id, new File(dataFolder));
		}
	}

	/**
	 * Collects one (id, name) pair per configured attribute into a HashSet, so configuration order
	 * is not kept.
	 */
	private static Set<Box<String, String>> createAttributeSet(ExternalCFCompliantNetCDFStorageComplexType netcdfExternalStorageComplexType) {
		Set<Box<String, String>> attributes = new HashSet<>();
		for (int j = 0; j < netcdfExternalStorageComplexType.getAttributeCount(); j++) {
			String attributeId = netcdfExternalStorageComplexType.getAttribute(j).getId();
			String name = netcdfExternalStorageComplexType.getAttribute(j).getName();
			attributes.add(new Box(attributeId, name));
		}
		return attributes;
	}

	/**
	 * Wraps both lists in ExternalNetcdfStorages, then in ExternalStorages, and pairs the result
	 * with the error flag. Both the success path and the failure paths go through here, so callers
	 * always get the same shape of result.
	 */
	private static Box<ExternalStorages, Boolean> createExternalStorage(ArrayList<ExternalNetcdfStorage> netcdfStorages, ArrayList<SimulatedForecastingNetcdfStorage> simulatedForecastingNetcdfStorages, boolean errorsFound) {
		ExternalNetcdfStorages externalNetcdfStorages = new ExternalNetcdfStorages(netcdfStorages, simulatedForecastingNetcdfStorages);
		ExternalStorages storages = new ExternalStorages(externalNetcdfStorages);
		return new Box(storages, errorsFound);
	}
}
