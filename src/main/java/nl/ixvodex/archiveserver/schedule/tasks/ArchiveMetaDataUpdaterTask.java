/*
 * Runs a metadata update over the archive data folder as a scheduled task. It takes the local path
 * from the configured base URL of the archive data and passes it to an updater. The status is set
 * to started when the task runs, and endTask replaces it with whatever message it receives.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.net.URL;

import nl.ixvodex.archiveserver.config.ArchiveServerConfig;

public class ArchiveMetaDataUpdaterTask implements ArchiveTask {
	public static final String TASK_ID = "metadata updater";
	private String message = "";
	private final ArchiveServerConfig archiveServerConfig;

	@Override
	public void dispose() {
		message = null;
	}

	@Override
	public String getId() {
		return TASK_ID;
	}

	public ArchiveMetaDataUpdaterTask(ArchiveServerConfig archiveServerConfig) {
		this.archiveServerConfig = archiveServerConfig;
	}

	@Override
	public boolean runTask() throws Exception {
		message = "started";
		String url = archiveServerConfig.getBaseUrlArchiveData();
		// URL.getFile keeps the path and any query part, so file:/data/archive gives
		// /data/archive; a malformed URL throws out of runTask.
		String file = new URL(url).getFile();
		ArchiveMetaDataUpdater archiveMetaDataUpdater = new ArchiveMetaDataUpdater();
		archiveMetaDataUpdater.run(new File(file));
		return true;
	}

	@Override
	public String getCurrentStatus() {
		return message;
	}

	@Override
	public void endTask(String message) {
		this.message = message;
	}

	@Override
	public String getTaskGroupId() {
		return "harvesterGroup";
	}
}
