/*
 * Contract each scheduled archive task implements: run, status, end, group and cleanup.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

public interface ArchiveTask {
	String getId();

	boolean runTask() throws Exception;

	String getCurrentStatus();

	void endTask(String message);

	String getTaskGroupId();

	void dispose();

}
