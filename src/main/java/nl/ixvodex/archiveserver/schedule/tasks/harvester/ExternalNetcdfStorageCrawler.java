package nl.ixvodex.archiveserver.schedule.tasks.harvester;

import java.util.List;

import nl.ixvodex.archiveserver.config.ExternalNetcdfStorage;

public interface ExternalNetcdfStorageCrawler {
	/**
	 * Traverse all given ExternalNetcdfStorage objects with all exclude folders
	 */
	void harvestExternalNetcdfStorage(List<ExternalNetcdfStorage> externalNetcdfStorages) throws InterruptedException;

}
