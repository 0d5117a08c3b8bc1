/*
 * Backs a view-scoped JSF page listing archive task runs: after construction, init reads the log
 * folder from the application's config and loads the latest run log entries from it once per view.
 * The getters hand these entries to the page, all together or split by task kind.
 */
package nl.ixvodex.archiveserver.gui.archivetasks;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.schedule.logging.ArchiveRunLogEntry;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;

@ManagedBean
@ViewScoped
public class ArchiveTasksRunOverviewController {
	/**
	 * Default instance kept when init returns early, so the getters still have an object to read.
	 */
	private ArchiveRunLogEntries archiveRunLogEntries = new ArchiveRunLogEntries();

	@PostConstruct
	public void init() {
		ArchiveServerConfig archiveServerConfig = ApplicationContextProvider.getContext().getArchiveServerConfig();
		// Without a config or log folder there is nothing to load, and the default entries stay.
		if (archiveServerConfig == null || archiveServerConfig.getLogFolder() == null) {
			return;
		}
		final File logFolder = archiveServerConfig.getLogFolder();
		archiveRunLogEntries = ArchiveServerUtil.getLatestArchiveRunLogEntries(logFolder);
	}

	public List<ArchiveRunLogEntry> getAllEntries() {
		return Collections.unmodifiableList(archiveRunLogEntries.getAllEntries());
	}

	public List<ArchiveRunLogEntry> getFileSweeperLogEntries() {
		return archiveRunLogEntries.getFileSweeperLogEntries();
	}

	public List<ArchiveRunLogEntry> getHarvesterLogEntries() {
		return archiveRunLogEntries.getHarvesterLogEntries();
	}

	public List<ArchiveRunLogEntry> getClearArchiveLogEntries() {
		return archiveRunLogEntries.getClearArchiveLogEntries();
	}

	public List<ArchiveRunLogEntry> getExporterLogEntries() {
		return archiveRunLogEntries.getExporterLogEntries();
	}

}
