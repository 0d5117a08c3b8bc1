/*
 * Collects archive run log entries into four per-task lists and a separate combined list. Each add
 * method writes only to its own list, so an entry appears in the combined list only if add is also
 * called for it. reverse flips all five lists in place. The getters return read-only views that
 * still reflect later adds or reversals.
 */
package nl.ixvodex.archiveserver.gui.archivetasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.archiveserver.schedule.logging.ArchiveRunLogEntry;

public class ArchiveRunLogEntries {
	private final ArrayList<ArchiveRunLogEntry> fileSweeperLogEntries = new ArrayList<ArchiveRunLogEntry>();
	private final ArrayList<ArchiveRunLogEntry> harvesterLogEntries = new ArrayList<ArchiveRunLogEntry>();
	private final ArrayList<ArchiveRunLogEntry> clearArchiveLogEntries = new ArrayList<ArchiveRunLogEntry>();
	private final ArrayList<ArchiveRunLogEntry> exporterLogEntries = new ArrayList<ArchiveRunLogEntry>();
	private final ArrayList<ArchiveRunLogEntry> allEntries = new ArrayList<ArchiveRunLogEntry>();

	public void addFileSweeperRunLogEntry(final ArchiveRunLogEntry archiveRunLogEntry) {
		fileSweeperLogEntries.add(archiveRunLogEntry);

	}

	public void addHarvesterRunLogEntry(final ArchiveRunLogEntry archiveRunLogEntry) {
		harvesterLogEntries.add(archiveRunLogEntry);
	}

	public void addClearArchiveRunLogEntry(final ArchiveRunLogEntry archiveRunLogEntry) {
		clearArchiveLogEntries.add(archiveRunLogEntry);
	}

	/**
	 * Stores the entry in the exporter list that getExporterLogEntries returns.
	 */
	public void addHistoricalExporterTask(final ArchiveRunLogEntry archiveRunLogEntry) {
		exporterLogEntries.add(archiveRunLogEntry);
	}

	/**
	 * Writes only to the combined list; the per-task add methods never update it.
	 */
	public void add(final ArchiveRunLogEntry archiveRunLogEntry) {
		allEntries.add(archiveRunLogEntry);
	}

	/**
	 * Reverses in place, so entries added as A, B, C read C, B, A, and a second call restores the
	 * original order.
	 */
	public void reverse() {
		Collections.reverse(exporterLogEntries);
		Collections.reverse(clearArchiveLogEntries);
		Collections.reverse(fileSweeperLogEntries);
		Collections.reverse(harvesterLogEntries);
		Collections.reverse(allEntries);
	}

	/**
	 * Returns a view backed by the live list: callers cannot change it but do see later adds and
	 * reversals.
	 */
	public List<ArchiveRunLogEntry> getFileSweeperLogEntries() {
		return Collections.unmodifiableList(fileSweeperLogEntries);
	}

	public List<ArchiveRunLogEntry> getHarvesterLogEntries() {
		return Collections.unmodifiableList(harvesterLogEntries);
	}

	public List<ArchiveRunLogEntry> getClearArchiveLogEntries() {
		return Collections.unmodifiableList(clearArchiveLogEntries);
	}

	public List<ArchiveRunLogEntry> getExporterLogEntries() {
		return Collections.unmodifiableList(exporterLogEntries);
	}

	public List<ArchiveRunLogEntry> getAllEntries() {
		return Collections.unmodifiableList(allEntries);
	}
}
