/*
 * Holds the outcome of a harvester write: a success flag that starts true, an incomplete-data flag
 * and a count of inserted records that starts at zero.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

public class ElasticHarvesterWriteResult {

	private boolean incompleteDataSet = false;
	private boolean success = true;
	private int recordsInserted = 0;

	public void setSuccess( boolean success ) {
		this.success = success;
	}

	/**
	 * Package-private, so only classes in this package can read this flag.
	 */
	boolean isIncompleteDataSet() {
		return incompleteDataSet;
	}

	public void setIncompleteDataSet( boolean incompleteDataSet ) {
		this.incompleteDataSet = incompleteDataSet;
	}

	public boolean isSuccess() {
		return success;
	}

	public void incrementRecordsInserted() {
		recordsInserted++;
	}

	public int getRecordsInserted() {
		return recordsInserted;
	}

}
