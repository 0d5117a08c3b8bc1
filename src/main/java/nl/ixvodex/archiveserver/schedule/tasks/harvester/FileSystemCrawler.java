/*
 * Walks one local data folder recursively and reports each readable .nc file to the found-data-set
 * consumer, paired with the first storage that claims it. Progress and error text go to the
 * message consumer. All storages passed in must share exactly one data folder, or an error message
 * is sent and nothing is walked. At each folder, storages that exclude it are dropped for that
 * whole subtree. Files are matched only against the remaining storages that the folder belongs to.
 */
package nl.ixvodex.archiveserver.schedule.tasks.harvester;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorage;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileSystemCrawler implements ExternalNetcdfStorageCrawler {
	private static final Logger log = LogManager.getLogger();
	private final Consumer<Box<ExternalNetcdfStorage, String>, Exception> dataSetFoundConsumer;
	private final BiConsumer<Boolean, String> messageConsumer;
	/**
	 * Data folder of the most recent harvest; the recursive search takes its folder as a
	 * parameter, so this field is not read during the walk.
	 */
	private File folder;

	public FileSystemCrawler(Consumer<Box<ExternalNetcdfStorage, String>, Exception> dataSetFoundConsumer, BiConsumer<Boolean, String> messageConsumer) {
		this.dataSetFoundConsumer = dataSetFoundConsumer;
		this.messageConsumer = messageConsumer;
	}

	@Override
	public void harvestExternalNetcdfStorage(List<ExternalNetcdfStorage> externalNetcdfStorages) throws InterruptedException {

		// An empty storage list also gives a set size other than one, so it takes the same error
		// path as several distinct folders.
		Set<File> uniqueDataFolders = externalNetcdfStorages.stream()
				.map(ExternalNetcdfStorage::getDataFolder)
				.collect(Collectors.toUnmodifiableSet());
		if (uniqueDataFolders.size() != 1) {
			messageConsumer.accept(true, "too many data folders found for a single set of storages!");
			return;
		}
		folder = uniqueDataFolders.iterator().next();
		if (!folder.exists()) {
			messageConsumer.accept(true, String.format("Data folder %s does not exist", folder.getAbsolutePath()));
			return;
		}
		searchForDataSets(folder, externalNetcdfStorages);
	}

	private void searchForDataSets(File folder, List<ExternalNetcdfStorage> externalNetcdfStorages) throws InterruptedException {
		ThreadUtils.checkInterrupted();
		// This filtered list is what subfolders receive, so a storage that excludes a folder is
		// never checked again anywhere below it.
		ArrayList<ExternalNetcdfStorage> searchableExternalNetcdfStorages = new ArrayList<>();
		externalNetcdfStorages.forEach(externalNetcdfStorage -> {
			if (externalNetcdfStorage.excludeFolder(folder)) {
				return;
			}
			searchableExternalNetcdfStorages.add(externalNetcdfStorage);
		});

		// When every storage excludes the folder, it is neither reported nor listed.
		if (searchableExternalNetcdfStorages.isEmpty()) {
			return;
		}

		StringBuilder stringBuilder = new StringBuilder(10);
		searchableExternalNetcdfStorages.forEach(storage -> stringBuilder.append(storage.getId()).append(" "));
		String message = String.format("Processing folder %s for storages %s", folder, stringBuilder);
		messageConsumer.accept(false, message);
		// listFiles returns null when the path is not a directory or cannot be read, so such a
		// folder is silently skipped.
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		// This narrower list applies only to files directly in this folder. Subfolders still get
		// the wider searchable list, so a storage that does not own this folder can still match
		// files deeper down.
		List<ExternalNetcdfStorage> externalNetcdfStoragesForCurrentFolder = searchableExternalNetcdfStorages
				.stream()
				.filter(storage -> (storage.folderBelongsToStorage(folder, storage.getDataFolder())))
				.collect(Collectors.toList());
		// Any exception ends the loop for the rest of this folder. An InterruptedException re-sets
		// the thread's interrupt flag instead of propagating; other exceptions are reported with
		// the folder path but without their details.
		try {
			for (File file : files) {
				if (file.isFile()) {
					harvestFile(file, externalNetcdfStoragesForCurrentFolder);
				}
				if (file.isDirectory()) {
					searchForDataSets(file, searchableExternalNetcdfStorages);
				}
			}

		} catch (InterruptedException ex) {
			//we got interrupted, restore the interrupt flag
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			messageConsumer.accept(true, "An error occurred when trying trying to harvest folder:" + folder);
		}

	}

	/**
	 * Skips unreadable and non-.nc files. Catching per file keeps one failing file, including a
	 * failure inside the consumer, from aborting the folder loop.
	 */
	private void harvestFile(File file, List<ExternalNetcdfStorage> externalNetcdfStorages) {
		try {
			if (!file.canRead()) {
				log.info("Skipping file:" + file + " because it cannot be accessed");
				return;
			}

			String fileExt = FileUtils.getFileExt(file);
			if (!TextUtils.equals(fileExt, "nc") || !file.isFile()) {
				return;
			}
			for (ExternalNetcdfStorage externalNetcdfStorage : externalNetcdfStorages) {
				boolean validFile = externalNetcdfStorage.fileBelongsToStorage(file);
				if (!validFile) {
					continue;
				}
				// The reported path is relative to the matching storage's own data folder, not to
				// the folder being walked.
				File relativeFile = ArchiveUtil.getRelativeFile(file, externalNetcdfStorage.getDataFolder());
				dataSetFoundConsumer.accept(new Box<>(externalNetcdfStorage, relativeFile.toString()));
				// The first storage in list order that accepts the file wins; later storages never
				// see it.
				return;
			}
		} catch (InterruptedException ex) {
			//we got interrupted, restore the interrupt flag
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			String message = String.format("Error processing file %s", file);
			messageConsumer.accept(true, message);
		}
	}
}
