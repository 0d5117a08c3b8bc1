/*
 * Refreshes the embedded catalogue from the metaData.xml files under the archive data folder.
 * runTask first checks that the catalogue process is up and resets the counters. It then walks
 * each selected folder with metaDataFileVisitor, which removes and re-inserts the catalogue
 * records of every file that is newer than its file-index entry. A full run selects the top-level
 * folders and afterwards deletes obsolete records, stores the collected attributes, flushes the
 * region config populators and updates the data type info. An incremental run selects the day
 * folders of the last seven days and stops after the first flush. The counters and the status text
 * are instance state, rebuilt on each run and read through getCurrentStatus.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.ArchiveMetaDataReader;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.MetaDataFileRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.catalogue.indeces.MetaDataIndex;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.schedule.tasks.harvester.PostProcessHarvestRunResult;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;
import nl.ixvodex.archiveserver.util.DataTypeInfoUpdater;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Harvester task implementation which will scan the metaData files in the archive data folder and will create/update records
 * in the embedded catalogue for the files which are missing or have been updated (i.e. files with a lastModified date which is more recent than the
 * elasticsearch record creation time stored in the meta data file index), obsolete records will be deleted afterwards. Finally the
 * source id's per data type will be collected.
 */
public class ElasticSearchHarvesterTask implements ArchiveTask {
	public static final String INTERNAL_HARVESTER_TASK_ID = "harvester internal catalogue";
	public static final String INCREMENTAL_HARVESTER_TASK_ID = "incremental harvester internal catalogue";
	public static final String HARVESTER_GROUP_ID ="harvesterGroup";
	/**
	 * One calendar per thread, reused by getFolders on every incremental run; dispose removes the
	 * current thread's copy.
	 */
	private static final ThreadLocal<Calendar> CALENDARS_THREAD_LOCAL = new ThreadLocal<>();
	private static final Logger log = LogManager.getLogger();
	private String status = " idle";
	private File dataFolder = null;
	private final CatalogueIndeces catalogueIndeces;
	private final ArchiveServerConfig archiveServerConfig;
	private final EmbeddedClient embeddedClient;
	/**
	 * Run counters, zeroed by init at the start of each run and reported in the status text and by
	 * endHarvestTask.
	 */
	private int insertsAndUpdates = 0;
	private int incompleteDataSets = 0;
	private int failures = 0;
	private int scannedFiles = 0;
	private boolean incrementalRun = false;

	ElasticSearchHarvesterTask(final CatalogueIndeces indexPopulators, final ArchiveServerConfig archiveServerConfig, EmbeddedClient embeddedClient) {
		this.catalogueIndeces = indexPopulators;
		this.archiveServerConfig = archiveServerConfig;
		this.dataFolder = archiveServerConfig.getArchiveDataFolder();
		this.embeddedClient = embeddedClient;
	}

	ElasticSearchHarvesterTask(final CatalogueIndeces indexPopulators, final ArchiveServerConfig archiveServerConfig, EmbeddedClient embeddedClient, final boolean incrementalRun) {
		this.incrementalRun = incrementalRun;
		this.catalogueIndeces = indexPopulators;
		this.archiveServerConfig = archiveServerConfig;
		this.dataFolder = archiveServerConfig.getArchiveDataFolder();
		this.embeddedClient = embeddedClient;
	}

	@Override
	public void dispose() {
		CALENDARS_THREAD_LOCAL.remove();
	}

	private final FileVisitor<Path> metaDataFileVisitor = new SimpleFileVisitor<Path>() {
		@Override
		public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
			final File incompleteFolder = new File(dataFolder, "incomplete");
			// Per the Files.walkFileTree contract, SKIP_SIBLINGS returned here means the entries
			// of this folder are not visited.
			if (incompleteFolder.equals(dir.toFile())) return FileVisitResult.SKIP_SIBLINGS;
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(final Path path, final BasicFileAttributes attributes) throws ConnectException {
			final File metaDataFile = path.toFile();
			// The later of modification and creation time is used. A file created at 2000 ms with
			// a modification time of 1000 ms counts as 2000, so it is newer than a record created
			// at 1500 and gets reprocessed.
			long metaDataFileLastModified = Math.max(attributes.lastModifiedTime().toMillis(), attributes.creationTime().toMillis());
			updateDateStatusMessage(metaDataFile.getAbsolutePath());
			if ("metaData.xml".equalsIgnoreCase(metaDataFile.getName())) {
				ThreadUtils.checkInterrupted();
				// The counter is checked before it is incremented, so a log line is written when
				// the count is 0, 1000, 2000 and so on.
				if (scannedFiles % 1000 == 0)
					log.info("Total of scanned files:" + scannedFiles + " processing file:" + metaDataFile.getAbsolutePath());
				scannedFiles++;
				MetaDataFileRecord metaDataFileRecord;
				try {
					File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(metaDataFile, dataFolder);
					Set<MetaDataFileRecord> metaDataFileRecords = catalogueIndeces.getMetaDataFileIndex().getRecords(relativePathMetaDataFile.toString());
					// A record is used only when the index returns exactly one. With zero or
					// several records the file is treated as new, and no catalogue records are
					// deleted for it.
					metaDataFileRecord = metaDataFileRecords.size() == 1 ? metaDataFileRecords.iterator().next() : null;
					if (metaDataFileRecord != null) {
						// A record created after the file's time is up to date, so the file is
						// skipped. When the two times are equal, the file is processed again.
						if (metaDataFileRecord.getElasticSearchRecordCreationTime() > metaDataFileLastModified) return FileVisitResult.CONTINUE;
					}
					if (metaDataFileRecord != null) {
						CatalogueQuery catalogueQuery = new CatalogueQuery();
						catalogueQuery.addTermFilter("relativePathMetaDataFile", relativePathMetaDataFile.toString());
						// Removes the file's existing catalogue documents before it is re-read, so
						// a changed file does not leave old documents next to the new ones.
						embeddedClient.deleteRecords(catalogueQuery);
					}
					final String schemaName = ArchiveUtil.getSchemaName(metaDataFile);
					if (schemaName == null) {
						log.error("It was not possible to determine the schema from metaDataFile " + metaDataFile);
						return FileVisitResult.CONTINUE;
					}
					final MetaData metaData = ArchiveMetaDataReader.readMetaData(metaDataFile, schemaName);
					if (metaData == null) return FileVisitResult.CONTINUE;
					boolean inserted = insertRecord(metaData);
					if (!inserted) return FileVisitResult.CONTINUE;
					// The path enters the file index only after a successful insert. A file that
					// fails or has no matching index is retried on the next run.
					catalogueIndeces.getMetaDataFileIndex().insertRecord(relativePathMetaDataFile.toString());
				} catch (ThreadDeath | Interruption | ConnectException e) {
					throw e;
				} catch (Throwable e) {
					failures++;
					log.error("Error processing metaDataFile " + metaDataFile, e);
				}
			}
			return FileVisitResult.CONTINUE;
		}
	};

	/**
	 * Returns true only when a populator exists and its write result reports success. Each
	 * successful write adds the result's inserted-record count. An incomplete data set is counted
	 * whether or not the write succeeded. An exception is logged, counts as a failure and gives
	 * false.
	 */
	private boolean insertDocument(MetaData metaData, MetaDataIndex indexPopulator) {
		if (log.isDebugEnabled()) log.debug("Found metadata set with metadata file " + metaData.getMetaDataFile().getAbsolutePath());
		ElasticHarvesterWriteResult elasticHarvesterWriteResult = null;
		if (indexPopulator != null) {
			try {
				elasticHarvesterWriteResult = indexPopulator.insertRecord(metaData);
				if (elasticHarvesterWriteResult.isSuccess()) insertsAndUpdates += elasticHarvesterWriteResult.getRecordsInserted();
				if (elasticHarvesterWriteResult.isIncompleteDataSet()) {
					if (log.isInfoEnabled()) log.info("Incomplete data set found " + metaData.getMetaDataFile().getAbsolutePath());
					incompleteDataSets++;
				}
			} catch (Exception e) {
				log.error("Exception occurred when harvesting metadata file " + metaData.getMetaDataFile().getAbsolutePath(), e);
				failures++;
				return false;
			}
		}
		return elasticHarvesterWriteResult != null && elasticHarvesterWriteResult.isSuccess();
	}

	private void updateDateStatusMessage(final String metaDataFile) {
		status = "Processing file:" + metaDataFile + "\n " + scannedFiles + " meta data files scanned, inserted or updated " + insertsAndUpdates + " records, "
		         + failures + " failures, " + incompleteDataSets + " incomplete data sets found";
	}

	@Override
	public String getId() {
		return incrementalRun ? INCREMENTAL_HARVESTER_TASK_ID : INTERNAL_HARVESTER_TASK_ID;
	}

	@Override
	public boolean runTask() {
		// A process id of -1 means no catalogue process was found, so the run stops before the
		// counters or the cache folder are touched.
		int pid = ArchiveServerUtil.getProcessId(archiveServerConfig.getElasticSearchCatalogueURL());
		if (pid == -1) {
			status = "task failed with error:the catalogue is not available, please start the catalogue (tab catalogue)";
			log.info("task will not start, the catalogue is down");
			return false;
		}
		init();
		status = "started";
		log.info("started embedded catalogue harvester task");
		// May be null when the data folder cannot be listed, in which case no folder is walked.
		File[] files = getFolders();
		if (files != null)
			for (File file : files)
				try {
					if (file.isDirectory()) {
						File relativeFile = ArchiveUtil.getRelativeFile(file, dataFolder);
						// The catalogue and incomplete names are compared against the path
						// relative to the data folder, so they only match direct children. The
						// cache folder is skipped by identity.
						if (!relativeFile.toString().equals("catalogue") && !relativeFile.toString().equals("incomplete") && !file.equals(archiveServerConfig.getCacheFolder())) {
							log.info("Start harvesting folder:" + file.getAbsolutePath());
							EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
							// Follows symbolic links and sets no depth limit.
							Files.walkFileTree(file.toPath(), opts, Integer.MAX_VALUE, metaDataFileVisitor);
						}
					}
				} catch (Interruption interruption) {
					status = "Harvester was stopped by the user";
					return true;
				} catch (Exception e) {
					// Any other exception aborts the whole run and leaves the remaining folders
					// unvisited.
					log.error(String.format("Error walking through file tree %s: %s", dataFolder, e.getMessage()), e);
					status = "task failed with error:" + e.getMessage();
					failures++;
					return false;
				}
		// Pending writes are flushed before post-processing reads the catalogue, and before an
		// incremental run returns.
		embeddedClient.flushRequests();
		// An incremental run reports 0 deleted records and skips post-processing, the region
		// config flush and the data type update.
		if (incrementalRun)
			return endHarvestTask(0);
		int deletedRecords;
		try {
			status = "starting post process of harvest run";
			log.info(status);
			PostProcessHarvestRunResult postProcessHarvestRunResult = embeddedClient.postHarvestRun(dataFolder);
			deletedRecords = postProcessHarvestRunResult.getDeletedDocuments();
			log.info("deleted " + postProcessHarvestRunResult.getDeletedDocuments() + " obsolete records");
			// Attributes gathered by the post-process are written to the open archive attributes
			// index.
			catalogueIndeces.getOpenArchiveAttributesIndex().updateAndInsertRecords(postProcessHarvestRunResult.getAttributes());
			embeddedClient.flushRequests();
		} catch (Exception e) {
			return logErrorMessage(e, "Error detected when trying to delete obsolete records in the catalogue");
		}
		try {
			status = "flushing data for regionconfig populators";
			catalogueIndeces.flushRegionConfigPopulators();
		} catch (Exception e) {
			return logErrorMessage(e, "Error detected when trying to flush the region config");
		}
		embeddedClient.flushRequests();
		status = "collecting source Id's per data type";
		DataTypeInfoUpdater dataTypeInfoUpdater = new DataTypeInfoUpdater(archiveServerConfig, embeddedClient);
		dataTypeInfoUpdater.update();
		return endHarvestTask(deletedRecords);
	}

	private void init() {
		scannedFiles = 0;
		insertsAndUpdates = 0;
		incompleteDataSets = 0;
		failures = 0;
		// The cache folder is created if it is missing; runTask skips it when walking.
		archiveServerConfig.getCacheFolder().mkdirs();
	}

	/**
	 * The calendar's initial date has no effect, because the caller always sets the time in
	 * millis; the time zone is reset on each call.
	 */
	private static Calendar getCalendar(final TimeZone timeZone) {
		Calendar res = CALENDARS_THREAD_LOCAL.get();
		if (res == null) {
			res = new GregorianCalendar(0, 0, 0);
			CALENDARS_THREAD_LOCAL.set(res);
		}
		res.setTimeZone(timeZone);
		return res;
	}

	/**
	 * A full run returns every entry of the data folder; runTask filters them afterwards. An
	 * incremental run takes today and the six days before it, resolving each day's year folder,
	 * month folder and GMT day of month. For example, on 3 March it uses days 3, 2 and 1 of March
	 * and the last four days of February. The set removes duplicates.
	 */
	private File[] getFolders() {
		if (!incrementalRun) return dataFolder.listFiles();
		Set<File> folders = new HashSet<>();
		Calendar cal = getCalendar(TimeZoneUtils.GMT);
		long time = System.currentTimeMillis();
		for (int i = 0; i < 7; i++) {
			long currentTime = time - i * SimpleEquidistantTimeStep.DAY.getStepMillis();
			File yearFolder = ArchiveUtil.getFolderForYear(dataFolder, currentTime);
			File monthFolder = ArchiveUtil.getFolderForMonth(yearFolder, currentTime);
			cal.setTimeInMillis(time - i * SimpleEquidistantTimeStep.DAY.getStepMillis());
			int day = cal.get(Calendar.DAY_OF_MONTH);
			addDayFolders(folders, monthFolder, day);
		}
		return folders.toArray(new File[folders.size()]);
	}

	/**
	 * Adds, from every entry of the month folder, the subfolder named by the unpadded day number
	 * (day 5 gives "5", not "05"), but only if it exists. A missing month folder adds nothing.
	 */
	private static void addDayFolders(final Set<File> folders, final File monthFolder, final int day) {
		File[] allAreaFolders = monthFolder.listFiles();
		if (allAreaFolders == null) return;
		Arrays.stream(allAreaFolders).forEach(folder -> {
			File dayFolder = new File(folder, String.valueOf(day));
			if (!dayFolder.exists()) return;
			folders.add(dayFolder);
		});
	}

	private boolean endHarvestTask(final int deletedRecords) {
		status = "finished harvesting, inserted or updated " + insertsAndUpdates + ", deleted " + deletedRecords + ", failures " + failures + ", incomplete data sets "
		         + incompleteDataSets;
		log.info(status);
		// The run counts as successful only when no failure was counted.
		return failures == 0;
	}

	/**
	 * Returns false so that callers can return its result directly as the task outcome.
	 */
	private boolean logErrorMessage(Exception e, final String message) {
		log.error("Harvester task failed with error " + message, e);
		status = "task failed with error:" + message;
		failures++;
		return false;
	}

	/**
	 * A metadata set with no matching index gives false without counting as a failure.
	 */
	private boolean insertRecord(final MetaData metaData) {
		MetaDataIndex indexPopulator = catalogueIndeces.getMetaDataIndex(metaData);
		if (indexPopulator == null) return false;
		return insertDocument(metaData, indexPopulator);
	}

	@Override
	public String getCurrentStatus() {
		return status;
	}

	@Override
	public void endTask(final String message) {

	}
	
	/**
	 * The external storage aggregate task shares this group id.
	 */
	@Override
	public String getTaskGroupId() {
		return HARVESTER_GROUP_ID;
	}
}
