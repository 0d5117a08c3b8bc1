/*
 * Runs the data management tool from the archive server, resolving the config, events and data
 * folders from the server configuration. The tool reports progress through a callback that
 * overwrites the status text, so getCurrentStatus shows its latest message while the task runs.
 * Every outcome of runTask sets a final status: an invalid config, a failure message or finished.
 * The task uses its own group id, not the harvester group.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;

import nl.ixvodex.archive.server.datamanagement.DataManagementTool;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataManagementToolTask implements ArchiveTask {

	private static final Logger log = LogManager.getLogger();

	public static final String TASK_ID = "data management tool";
	private String currentStatus = "Idle";
	public static final String DATAMANAGEMENT_GROUP_ID = "dataManagementGroup";
	private DataManagementToolConfig dataManagementToolConfig;
	private ArchiveServerConfig archiveServerConfig;

	public DataManagementToolTask( DataManagementToolConfig dataManagementToolConfig, ArchiveServerConfig archiveServerConfig ) {
		this.dataManagementToolConfig = dataManagementToolConfig;
		this.archiveServerConfig = archiveServerConfig;
	}

	@Override
	public void dispose() {
		dataManagementToolConfig = null;
		archiveServerConfig = null;
	}

	@Override
	public String getId() {
		return TASK_ID;
	}

	@Override
	public boolean runTask() {
		// An invalid tool configuration stops the run before any folder is resolved.
		if ( !dataManagementToolConfig.isValid() ) {
			currentStatus = "the dataManagementTool.xml is not valid";
			return false;
		}
		try {
			currentStatus = "started";
			File configFolder = archiveServerConfig.getConfigFolder();
			File configFile = new File( configFolder, "DataManagementTool.xml" );
			File eventsFolder = archiveServerConfig.getEventsFolder();
			File dataFolder = ArchiveUtil.convertFileUrlToFile( archiveServerConfig.getBaseUrlArchiveData() );
			// The lambda writes each progress string from the tool straight into currentStatus;
			// the finished status set afterwards replaces the last one.
			DataManagementTool.runFromArchiveServer( configFile, eventsFolder, configFolder, dataFolder, s -> currentStatus = s );
		} catch ( Exception e ) {
			// A failure becomes a false result with the exception message in the status, so
			// callers see the error without catching it.
			currentStatus = "Task failed with the following message:" + e.getMessage();
			log.error( "The following error was thrown in the data management tool", e );
			return false;
		}
		currentStatus = "finished";
		return true;
	}

	@Override
	public String getCurrentStatus() {
		return currentStatus;
	}

	@Override
	public void endTask( String message ) {
		// Ignores the given message and always marks the task finished.
		this.currentStatus = "finished";
	}

	@Override
	public String getTaskGroupId() {
		return DATAMANAGEMENT_GROUP_ID;
	}
}
