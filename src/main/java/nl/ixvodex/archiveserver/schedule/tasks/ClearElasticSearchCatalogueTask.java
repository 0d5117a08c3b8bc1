/*
 * Rebuilds the catalogue indices as a scheduled task, but only after checking that the search
 * catalogue process is running. The status moves from idle to running to finished, or to a message
 * saying that the catalogue is down or that the run failed. Any exception is logged and reported
 * as a false result rather than thrown.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClearElasticSearchCatalogueTask implements ArchiveTask {
	public static final String TASK_ID = "clear internal catalogue";
	private String status = "idle";
	private static final Logger log = LogManager.getLogger();
	private final CatalogueIndeces indexPopulators;
	private final ArchiveServerConfig archiveServerConfig;

	public ClearElasticSearchCatalogueTask( CatalogueIndeces catalogueIndexesManager, ArchiveServerConfig archiveServerConfig ) {
		this.indexPopulators = catalogueIndexesManager;
		this.archiveServerConfig = archiveServerConfig;
	}

	@Override
	public void dispose() {
	}

	@Override
	public String getId() {
		return TASK_ID;
	}

	@Override
	public boolean runTask() {
		try {
			int pid = ArchiveServerUtil.getProcessId( archiveServerConfig.getElasticSearchCatalogueURL() );
			// A process id of -1 from the catalogue URL means no catalogue is running, so the task
			// stops before touching the indices.
			if ( pid == -1 ) {
				status = "the catalogue is not available, please start the catalogue (tab catalogue)";
				log.info( "task will not start, the catalogue is down" );
				return false;
			}
			status = "running";
			log.info( "Starting to recreate indeces" );
			indexPopulators.rebuildIndeces();
			log.info( "Finished creating indeces" );
			status = "finished";
			return true;
		} catch ( Exception e ) {
			status = "task finished with errors, check the log file for more info";
			log.error( e );
			return false;
		}
	}

	@Override
	public String getCurrentStatus() {
		return status;
	}

	/**
	 * The message is ignored, so the status keeps whatever runTask last set.
	 */
	@Override
	public void endTask( String message ) {
	}

	@Override
	public String getTaskGroupId() {
		return "harvesterGroup";
	}
}
