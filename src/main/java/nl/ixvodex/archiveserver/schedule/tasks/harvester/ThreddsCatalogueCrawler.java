/*
 * Harvests THREDDS-served storages by walking their XML catalogues depth first. For each storage,
 * the root catalogue is parsed and passed to parseChildren along with the catalogue URL minus its
 * last path segment, which is the base for resolving child references. parseChildren reports each
 * accepted .nc data set as a path relative to the storage's catalogue URL, then follows each child
 * catalogue the storage neither excludes nor places outside its folder. Errors on single data sets
 * go to the message consumer, errors on child catalogues only to the log, so the other entries
 * still run.
 */
package nl.ixvodex.archiveserver.schedule.tasks.harvester;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorage;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreddsCatalogueCrawler implements ExternalNetcdfStorageCrawler {
	private static final Logger log = LogManager.getLogger();
	private Consumer<Box<ExternalNetcdfStorage, String>, Exception> dataSetFoundConsumer;
	private BiConsumer<Boolean, String> messageConsumer;

	public ThreddsCatalogueCrawler(Consumer<Box<ExternalNetcdfStorage, String>, Exception> dataSetFoundConsumer, BiConsumer<Boolean, String> messageConsumer) {
		this.dataSetFoundConsumer = dataSetFoundConsumer;
		this.messageConsumer = messageConsumer;
	}

	/**
	 * Reports the .nc data sets of the parsed catalogue that belong to the storage
	 * and recursively parses the referenced child catalogues.
	 */
	private void parseChildren(CatalogueParseResult catalogueParseResult, String currentURL, ExternalNetcdfStorage externalNetcdfStorage) {

		// Resolves the raw catalogue references into the URLs to follow, using the storage's two
		// file server URLs and the current catalogue's base path.
		Set<String> urls = ThreddsXmlCatalogueParser.getCatalogueURLs(catalogueParseResult.getCatalogueRefs(), externalNetcdfStorage.getFileServerURL(),
				externalNetcdfStorage.getFileServerURLWithoutRelativePath(), currentURL);
		catalogueParseResult.getDataSets().forEach(dataSet -> {
			try {
				// The relative path is computed before any check, so a data set whose path cannot
				// be derived is reported as an error rather than skipped.
				String relativePath = ArchiveUtil.getRelativePathForThreddsCatalogueURL(externalNetcdfStorage.getThreddsCatalogueURL(), dataSet);
				boolean validFile = externalNetcdfStorage.urlBelongsToStorage(relativePath);
				if (!validFile) {
					return;
				}
				// The suffix is tested on the raw data set string, after the storage has accepted
				// its relative path.
				if (!dataSet.endsWith(".nc")) {
					return;
				}
				dataSetFoundConsumer.accept(new Box<>(externalNetcdfStorage, relativePath));
			} catch (Exception e) {
				String message = String.format("An error was thrown when trying process data set %s", dataSet);
				messageConsumer.accept(true, message);
			}
		});
		urls.forEach(catalogueRef -> {
			try {
				if (externalNetcdfStorage.excludeURL(catalogueRef)) {
					return;
				}
				boolean urlBelongsToStorage = externalNetcdfStorage.urlFolderBelongsToStorage(catalogueRef, externalNetcdfStorage.getThreddsCatalogueURL());
				if (!urlBelongsToStorage) {
					return;
				}
				CatalogueParseResult catalogueParseResultChild = ThreddsXmlCatalogueParser.parse(catalogueRef);
				// The child's base path is its own URL minus the last segment, so its references
				// resolve against the folder of that child catalogue.
				String urlChildElement = getPathFromURL(catalogueRef);
				parseChildren(catalogueParseResultChild, urlChildElement, externalNetcdfStorage);
			} catch (Exception e) {
				// The exception is logged as a separate entry after the message, and the remaining
				// references are still followed.
				log.error(String.format("An error was thrown while parsing the catalogue url %s", catalogueRef));
				log.error(e);
			}
		});

	}

	/**
	 * Drops everything from the last slash onward: "a/b/catalog.xml" gives "a/b". With no slash,
	 * lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
	 */
	private static String getPathFromURL(String catalogueRef) {
		int index = catalogueRef.lastIndexOf("/");
		return catalogueRef.substring(0, index);
	}

	@Override
	public void harvestExternalNetcdfStorage(List<ExternalNetcdfStorage> externalNetcdfStorages) {
		externalNetcdfStorages.forEach(externalNetcdfStorage -> {
			String message = String.format("Start harvesting THREDDS storage %s", externalNetcdfStorage.getId());
			messageConsumer.accept(false, message);
			// The root parse has no try block, so an exception here leaves forEach and stops all
			// remaining storages.
			CatalogueParseResult catalogueParseResult = ThreddsXmlCatalogueParser.parse(externalNetcdfStorage.getThreddsCatalogueURL());
			parseChildren(catalogueParseResult, getPathFromURL(externalNetcdfStorage.getThreddsCatalogueURL()), externalNetcdfStorage);
		});
	}
}
