/*
 * Holds one ExternalNetcdfStorages reference, set at construction without a null check, and
 * returns it unchanged from its getter.
 */
package nl.ixvodex.archiveserver.config;

public class ExternalStorages {
	private final ExternalNetcdfStorages externalNetcdfStorages;

	public ExternalStorages(ExternalNetcdfStorages externalNetcdfStorages) {
		this.externalNetcdfStorages = externalNetcdfStorages;
	}

	public ExternalNetcdfStorages getExternalNetcdfStorages() {
		return externalNetcdfStorages;
	}
}
