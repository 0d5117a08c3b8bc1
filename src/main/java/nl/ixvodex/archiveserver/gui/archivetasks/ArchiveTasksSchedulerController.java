/*
 * Backs a view-scoped JSF page of archive task schedules, read from the application's tasks object
 * once after construction.
 */
package nl.ixvodex.archiveserver.gui.archivetasks;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import nl.ixvodex.archiveserver.schedule.ArchiveTaskSchedule;
import nl.ixvodex.archiveserver.schedule.tasks.ArchiveTasks;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;

@ViewScoped
@ManagedBean
public class ArchiveTasksSchedulerController {
	/**
	 * Stays empty when no tasks object exists, so the page then gets an empty list.
	 */
	private List<ArchiveTaskSchedule> tasks = Collections.emptyList();

	@PostConstruct
	public void init() {
		ArchiveTasks archiveTasks = ApplicationContextProvider.getContext().getArchiveTasks();
		if (archiveTasks == null) return; 
		tasks = archiveTasks.getArchiveTaskSchedule();
	}

	public List<ArchiveTaskSchedule> getTasks() {
		// Read-only view, so the page cannot change the schedule list.
		return Collections.unmodifiableList(tasks);
	}

}
