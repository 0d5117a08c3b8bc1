/*
 * Runs the executable named in a custom task's configuration as a separate process, waits for it,
 * and reports success only when its exit code is 0, tracking a status string along the way.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import nl.ixvodex.fews.castor.archive.CustomArchiveTasksComplexType;
import nl.ixvodex.util.ThreadUtils;

public class CustomArchiveTask implements ArchiveTask {

	private String currentStatus = "Idle";
	private final String id;
	private final String customScript;

	@Override
	public void dispose() {
		// do nothing
	}

	public CustomArchiveTask( CustomArchiveTasksComplexType customArchiveTasksComplexType ) {
		this.id = customArchiveTasksComplexType.getArchiveTaskId();
		this.customScript = customArchiveTasksComplexType.getExecutableFile();
	}

	@Override
	public String getTaskGroupId() {
		// Each custom task gets its own group; for example, id backup gives backupGroup.
		return id + "Group";
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean runTask() throws Exception {
		currentStatus = "started";
		// If exec throws, the status stays "started".
		Process process = Runtime.getRuntime().exec( customScript );
		ThreadUtils.waitFor( process );
		currentStatus = "idle";
		return process.exitValue() == 0;
	}

	@Override
	public String getCurrentStatus() {
		return currentStatus;
	}

	@Override
	public void endTask( String message ) {
		this.currentStatus = message;
	}

}
