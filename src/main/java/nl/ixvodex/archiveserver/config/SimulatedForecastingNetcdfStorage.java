/*
 * Describes one external storage by an id, a data folder and two filters, one for data folders and
 * one for file names. The constructor takes all four values without checks, nulls included, and
 * the class has only getters after it, so nothing in the class changes them after construction.
 */
package nl.ixvodex.archiveserver.config;

import java.io.File;

import nl.ixvodex.archiveserver.config.datafolderfilter.ExternalNetcdfStorageDataFolderFilter;
import nl.ixvodex.archiveserver.config.datafolderfilter.ExternalNetcdfStorageFileNameFilter;

public class SimulatedForecastingNetcdfStorage {
	private String id;
	private File dataFolder;
	/**
	 * The constructor always overwrites these NONE defaults with its arguments, so a caller
	 * wanting NONE must pass it explicitly.
	 */
	private ExternalNetcdfStorageDataFolderFilter externalNetcdfStorageDataFolderFilter = ExternalNetcdfStorageDataFolderFilter.NONE;
	private ExternalNetcdfStorageFileNameFilter externalNetcdfStorageFileNameFilter = ExternalNetcdfStorageFileNameFilter.NONE;

	public SimulatedForecastingNetcdfStorage(String id, File dataFolder, ExternalNetcdfStorageDataFolderFilter externalNetcdfStorageDataFolderFilter, ExternalNetcdfStorageFileNameFilter externalNetcdfStorageFileNameFilter) {
		this.id = id;
		this.dataFolder = dataFolder;
		this.externalNetcdfStorageDataFolderFilter = externalNetcdfStorageDataFolderFilter;
		this.externalNetcdfStorageFileNameFilter = externalNetcdfStorageFileNameFilter;
	}

	public String getId() {
		return id;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public ExternalNetcdfStorageDataFolderFilter getExternalNetcdfStorageDataFolderFilter() {
		return externalNetcdfStorageDataFolderFilter;
	}

	public ExternalNetcdfStorageFileNameFilter getExternalNetcdfStorageFileNameFilter() {
		return externalNetcdfStorageFileNameFilter;
	}
}
