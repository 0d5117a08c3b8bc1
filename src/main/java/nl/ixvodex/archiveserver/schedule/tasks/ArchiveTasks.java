/*
 * Builds one instance of every predefined archive task at construction. On init it reads
 * ArchiveTasksSchedule.xml from the config folder and turns each scheduled and manual entry into
 * an ArchiveTaskSchedule that wraps an ArchiveTaskRunner. It hands that list to a new
 * ArchiveTasksScheduler and starts it. Predefined entries are resolved by id through
 * getArchiveTask, so every schedule naming the same id reuses one shared task instance, while
 * custom entries each get a fresh CustomArchiveTask. Each runner receives a predicate that asks
 * the current scheduler whether a group id is running, and rebuildArchiveTasks disposes the
 * scheduler before reading the file again.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;
import nl.ixvodex.archiveserver.config.ExternalStorageFactory;
import nl.ixvodex.archiveserver.config.ExternalStorages;
import nl.ixvodex.archiveserver.schedule.ArchiveTaskSchedule;
import nl.ixvodex.archiveserver.schedule.ArchiveTasksScheduler;
import nl.ixvodex.archiveserver.schedule.logging.ArchiveTaskRunner;
import nl.ixvodex.fews.castor.archive.ArchiveTasksScheduleComplexType;
import nl.ixvodex.fews.castor.archive.ManualArchiveTaskComplexType;
import nl.ixvodex.fews.castor.archive.ManualArchiveTaskComplexTypeChoice;
import nl.ixvodex.fews.castor.archive.ScheduledArchiveTaskComplexType;
import nl.ixvodex.fews.castor.archive.ScheduledArchiveTaskComplexTypeChoice;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exolab.castor.types.Date;

public class ArchiveTasks {

	private static final Logger log = LogManager.getLogger();

	private final ArchiveServerConfig archiveServerConfig;
	private final FileSweeperTask fileSweeperTask;
	private final ArchiveMetaDataUpdaterTask archiveMetaDataUpdaterTask;
	private final ElasticSearchHarvesterTask elasticSearchHarvesterTask;
	private final ElasticSearchHarvesterTask incrementalElasticSearchHarvesterTask;
	private final ClearElasticSearchCatalogueTask clearElasticSearchCatalogueTask;
	private final DataManagementToolTask dataManagementToolTask;
	private final RemoveDataFromArchiveTask removeDataFromArchiveTask;
	private final HistoricalEventsExporterTask historicalEventsExporterTask;
	private final SystemMetricsTask systemMetricsTask;
	private final AmalgamateTask amalgamateTask;
	private final RemoveCacheFilesTask removeCacheFilesTask;
	private final ExternalNetcdfStorageAggregateDataTask externalNetcdfStorageAggregateDataTask;
	private final ExternalNetcdfStorageHarvesterTask externalNetcdfStorageHarvesterTask;
	/**
	 * Stays null until init gets past the validity check; it is replaced on each successful init
	 * and read lazily by the runners' predicates.
	 */
	private ArchiveTasksScheduler archiveTaskScheduler = null;

	/**
	 * Does nothing when no scheduler has been created yet.
	 */
	public void dispose() {
		if ( archiveTaskScheduler != null ) {
			archiveTaskScheduler.dispose();
		}
	}

	public ArchiveTasksScheduler getArchiveTaskScheduler() {
		return archiveTaskScheduler;
	}

	/**
	 * Creates each predefined task exactly once, so all schedules share these instances. Two
	 * harvester instances exist: the second is built with the extra true argument and serves the
	 * incremental id. External NetCDF storages are read from the config folder, only the first
	 * value of the returned Box is used, and both NetCDF tasks get the same storage list.
	 */
	public ArchiveTasks( ArchiveServerConfig archiveServerConfig,
		CatalogueIndeces indexPopulatorsManager,
		EmbeddedClient client,
		DataManagementToolConfig dataManagementToolConfig ) {
		this.archiveServerConfig = archiveServerConfig;
		this.fileSweeperTask = new FileSweeperTask( archiveServerConfig.getArchiveDataFolder() );
		this.archiveMetaDataUpdaterTask = new ArchiveMetaDataUpdaterTask( archiveServerConfig );
		this.elasticSearchHarvesterTask = new ElasticSearchHarvesterTask( indexPopulatorsManager, archiveServerConfig, client );
		this.incrementalElasticSearchHarvesterTask = new ElasticSearchHarvesterTask( indexPopulatorsManager, archiveServerConfig,
			client, true );
		this.clearElasticSearchCatalogueTask = new ClearElasticSearchCatalogueTask( indexPopulatorsManager, archiveServerConfig );
		this.dataManagementToolTask = new DataManagementToolTask( dataManagementToolConfig, archiveServerConfig );
		this.historicalEventsExporterTask = new HistoricalEventsExporterTask( archiveServerConfig, client );
		this.removeDataFromArchiveTask = new RemoveDataFromArchiveTask( archiveServerConfig, dataManagementToolConfig );
		this.systemMetricsTask = new SystemMetricsTask( indexPopulatorsManager, archiveServerConfig.getSystemMetricsFolder() );
		this.amalgamateTask = new AmalgamateTask( indexPopulatorsManager, client, archiveServerConfig );
		this.removeCacheFilesTask = new RemoveCacheFilesTask( archiveServerConfig.getCacheFolder() );
		Box<ExternalStorages, Boolean> res = ExternalStorageFactory.readFromConfigFolder( archiveServerConfig.getConfigFolder() );
		ExternalStorages externalStorages = res.getObject0();
		this.externalNetcdfStorageAggregateDataTask = new ExternalNetcdfStorageAggregateDataTask(
			indexPopulatorsManager.getNetcdfStorageForecastAggregatedDataIndex(), indexPopulatorsManager.getAttributesIndex(), client,
			externalStorages.getExternalNetcdfStorages() );
		this.externalNetcdfStorageHarvesterTask = new ExternalNetcdfStorageHarvesterTask(
			indexPopulatorsManager.getNetcdfStorageForecastIndex(), indexPopulatorsManager.getNetcdfStorageObservedIndex(),
			indexPopulatorsManager.getNetcdfStorageSimulatedForecastingIndex(), externalStorages.getExternalNetcdfStorages(), client,
			indexPopulatorsManager.getLocationIndex(), indexPopulatorsManager.getLocationAliasesIndex(),
			indexPopulatorsManager.getParameterIndex(), indexPopulatorsManager.getModuleInstancesIndex() );
	}

	/**
	 * Order matters: the old scheduler is disposed before init creates a new one; when the config
	 * is invalid, init returns early without replacing the field.
	 */
	public void rebuildArchiveTasks() {
		dispose();
		init();
	}

	/**
	 * Runs once after construction under the PostConstruct contract, and again from
	 * rebuildArchiveTasks.
	 */
	@PostConstruct
	public void init() {
		// With an invalid config no scheduler is created or started.
		if ( !archiveServerConfig.isValid() ) {
			return;
		}
		File file = new File( archiveServerConfig.getConfigFolder(), "ArchiveTasksSchedule.xml" );
		ArrayList<ArchiveTaskSchedule> archiveTaskSchedules = new ArrayList<>();
		// A missing file is not an error: the scheduler still starts, just with an empty list.
		if ( file.exists() ) {
			// Any failure while reading is logged and swallowed, but entries added before it stay
			// in the list and are still scheduled; for example, two good scheduled entries
			// followed by an unknown predefined id leave those two in place.
			try {
				createArchiveTasksFromFile( file, archiveTaskSchedules );
			} catch ( Exception e ) {
				log.error( "Error when trying to setup the archive tasks", e );
			}
		}
		archiveTaskScheduler = new ArchiveTasksScheduler( archiveTaskSchedules );
		archiveTaskScheduler.startTasks();
	}

	/**
	 * Adds nothing when the file fails the schema check. Scheduled entries are added before manual
	 * ones, so the list keeps that order.
	 */
	private void createArchiveTasksFromFile( File configFile, ArrayList<ArchiveTaskSchedule> list ) throws Exception {
		if ( !ArchiveMetadataUtil.verifySchema( configFile, "archiveTasksSchedule.xsd" ) ) {
			return;
		}
		// Fixed date passed to getDateTime as the date part of every scheduled entry's start and
		// end time.
		Date date = new Date();
		date.setYear( (short) 99 );
		date.setMonth( (short) 1 );
		date.setDay( (short) 1 );
		ArchiveTasksScheduleComplexType unmarshal;
		try ( BufferedReader reader = new BufferedReader( new FileReader( configFile ) ) ) {
			unmarshal = (ArchiveTasksScheduleComplexType) ArchiveCastorUtils.unmarshal( reader, configFile.getPath(),
				ArchiveTasksScheduleComplexType.class );
		}
		// The lambdas read archiveTaskScheduler only when called, not now, so they see the
		// scheduler that init assigns after this method returns.
		addScheduledTasks( date, list, groupId -> archiveTaskScheduler.isRunning( groupId ), unmarshal );
		ArrayList<ArchiveTaskRunner> manualArchiveTasks = new ArrayList<>();
		addManualTasks( list, manualArchiveTasks, groupId -> archiveTaskScheduler.isRunning( groupId ), unmarshal );
	}

	public ExternalNetcdfStorageAggregateDataTask getExternalNetcdfStorageAggregateDataTask() {
		return externalNetcdfStorageAggregateDataTask;
	}

	public ExternalNetcdfStorageHarvesterTask getExternalNetcdfStorageHarvesterTask() {
		return externalNetcdfStorageHarvesterTask;
	}

	/**
	 * Maps a predefined task id to its shared instance. Switching on a null id throws
	 * NullPointerException, and an id matching no case falls through to the exception; matching is
	 * case-sensitive, so "Amalgamate" is unknown.
	 */
	public ArchiveTask getArchiveTask( String taskId ) throws Exception {
		switch ( taskId ) {
			case "amalgamate":
				return amalgamateTask;
			case "harvester internal catalogue":
				return elasticSearchHarvesterTask;
			case "incremental harvester internal catalogue":
				return incrementalElasticSearchHarvesterTask;
			case "file sweeper":
				return fileSweeperTask;
			case "historical events exporter":
				return historicalEventsExporterTask;
			case ArchiveMetaDataUpdaterTask.TASK_ID:
				return archiveMetaDataUpdaterTask;
			case ClearElasticSearchCatalogueTask.TASK_ID:
				return clearElasticSearchCatalogueTask;
			case DataManagementToolTask.TASK_ID:
				return dataManagementToolTask;
			case "remove data from archive":
				return removeDataFromArchiveTask;
			case "system metrics calculator":
				return systemMetricsTask;
			case "external netcdf storage harvester task":
				return externalNetcdfStorageHarvesterTask;
			case "remove netcdf cache files":
				return removeCacheFilesTask;
			case "netCDF storage aggregate data task":
				return externalNetcdfStorageAggregateDataTask;
		}
		throw new Exception( "unknown task id " + taskId + " found!" );
	}

	/**
	 * Manual entries become schedules that span Long.MIN_VALUE to Long.MAX_VALUE, are inactive,
	 * have a zero interval, and pass true as the last flag where scheduled entries pass false.
	 */
	private void addManualTasks( ArrayList<ArchiveTaskSchedule> list, ArrayList<ArchiveTaskRunner> manualArchiveTasks,
		Predicate<String> callBackFunction, ArchiveTasksScheduleComplexType unmarshal ) throws Exception {
		for ( int i = 0; i < unmarshal.getManualArchiveTaskCount(); i++ ) {
			ManualArchiveTaskComplexType archiveTaskScheduleComplexType = unmarshal.getManualArchiveTask( i );
			ManualArchiveTaskComplexTypeChoice complexTypeChoice = archiveTaskScheduleComplexType.getManualArchiveTaskComplexTypeChoice();

			// A custom task wins whenever one is present; otherwise the predefined enum's string
			// form becomes the lookup id for getArchiveTask.
			boolean customTask = ( complexTypeChoice.getCustomArchiveTask() != null );
			String id = customTask ? complexTypeChoice.getCustomArchiveTask().getArchiveTaskId()
				: complexTypeChoice.getPredefinedArchiveTask().toString();

			ArchiveTaskRunner archiveTaskRunner;
			if ( customTask ) {
				archiveTaskRunner = new ArchiveTaskRunner( new CustomArchiveTask( complexTypeChoice.getCustomArchiveTask() ),
					callBackFunction );
			} else {
				ArchiveTask archiveTask = getArchiveTask( id );
				archiveTaskRunner = new ArchiveTaskRunner( archiveTask, callBackFunction );
			}
			manualArchiveTasks.add( archiveTaskRunner );

			String description = archiveTaskScheduleComplexType.getDescription();
			ArchiveTaskSchedule archiveTaskSchedule = new ArchiveTaskSchedule( archiveServerConfig.getLogFolder(), id, description,
				Long.MIN_VALUE, Long.MAX_VALUE, false, 0L, archiveTaskRunner, true );
			list.add( archiveTaskSchedule );
		}
	}

	private void addScheduledTasks( Date date, ArrayList<ArchiveTaskSchedule> list, Predicate<String> callBack,
		ArchiveTasksScheduleComplexType unmarshal ) throws Exception {
		for ( int i = 0; i < unmarshal.getScheduledArchiveTaskCount(); i++ ) {
			ScheduledArchiveTaskComplexType archiveTaskScheduleComplexType = unmarshal.getScheduledArchiveTask( i );
			ScheduledArchiveTaskComplexTypeChoice archiveTaskScheduleComplexTypeChoice = archiveTaskScheduleComplexType
				.getScheduledArchiveTaskComplexTypeChoice();

			// Uses the same choice as manual entries; an unknown predefined id throws and stops
			// the loop, leaving earlier entries in the list.
			boolean customTask = archiveTaskScheduleComplexTypeChoice.getCustomArchiveTask() != null;
			String id = customTask ? archiveTaskScheduleComplexTypeChoice.getCustomArchiveTask().getArchiveTaskId()
				: archiveTaskScheduleComplexTypeChoice.getPredefinedArchiveTask().toString();

			ArchiveTaskRunner archiveTaskRunner;
			if ( customTask ) {
				archiveTaskRunner = new ArchiveTaskRunner( new CustomArchiveTask( archiveTaskScheduleComplexTypeChoice
					.getCustomArchiveTask() ), callBack );
			} else {
				ArchiveTask archiveTask = getArchiveTask( id );
				archiveTaskRunner = new ArchiveTaskRunner( archiveTask, callBack );
			}

			String description = archiveTaskScheduleComplexType.getDescription();
			// Start and end times are converted to milliseconds in GMT, independent of the
			// server's default time zone.
			long runInterval = getRunInterval( archiveTaskScheduleComplexType );
			long startTime = ArchiveCastorUtils.getDateTime( date, archiveTaskScheduleComplexType.getStartTime(),
				TimeZone.getTimeZone( "GMT" ) );
			long endTime = ArchiveCastorUtils.getDateTime( date, archiveTaskScheduleComplexType.getEndTime(),
				TimeZone.getTimeZone( "GMT" ) );
			boolean active = archiveTaskScheduleComplexType.getActive();

			ArchiveTaskSchedule archiveTaskSchedule = new ArchiveTaskSchedule( archiveServerConfig.getLogFolder(), id, description,
				startTime, endTime, active, runInterval, archiveTaskRunner, false );
			list.add( archiveTaskSchedule );
		}
	}

	/**
	 * Uses the hour count when that field is set, multiplying it by the length of the HOUR time
	 * step; otherwise it uses the seconds field, so a runIntervalInSeconds of 90 gives 90 * 1000 =
	 * 90000 ms.
	 */
	private static long getRunInterval( ScheduledArchiveTaskComplexType archiveTaskScheduleComplexType ) {
		long runInterval;
		if ( archiveTaskScheduleComplexType.getScheduledArchiveTaskComplexTypeChoice2().hasRunInterval() ) {
			runInterval = archiveTaskScheduleComplexType.getScheduledArchiveTaskComplexTypeChoice2().getRunInterval()
				* SimpleEquidistantTimeStep.HOUR.getStepMillis();
		} else {
			runInterval = archiveTaskScheduleComplexType.getScheduledArchiveTaskComplexTypeChoice2().getRunIntervalInSeconds() * 1000L;
		}
		return runInterval;
	}

	/**
	 * Delegates to the scheduler, so it needs init to have created one first.
	 */
	public List<ArchiveTaskSchedule> getArchiveTaskSchedule() {
		return archiveTaskScheduler.getArchiveTaskSchedules();
	}

}
