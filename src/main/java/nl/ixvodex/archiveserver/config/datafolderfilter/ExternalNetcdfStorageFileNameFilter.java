package nl.ixvodex.archiveserver.config.datafolderfilter;

import java.io.File;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.util.None;

/**
 * Filter on file names of an external NetCDF storage. The file name (or the last
 * part of a URL) is checked against the all-valid, any-valid and not-any-valid
 * contains patterns.
 * <p>
 * {@link #NONE} accepts everything.
 */
public class ExternalNetcdfStorageFileNameFilter implements ExternalNetcdfStorageFilter, None {

	public static final ExternalNetcdfStorageFileNameFilter NONE = new ExternalNetcdfStorageFileNameFilter(
			Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList());

	private final ExternalNetcdfStorageFilePatternVerifier externalNetcdfStorageFilePatternVerifier;

	public ExternalNetcdfStorageFileNameFilter(final List<String> allValidList, final List<String> anyValidList,
			final List<String> notAnyValidList) {
		externalNetcdfStorageFilePatternVerifier = new ExternalNetcdfStorageFilePatternVerifier(allValidList,
				anyValidList, notAnyValidList);

	}

	public boolean fileBelongsToStorage(final File file) {
		if(this == NONE) {
			return true;
		}
		return externalNetcdfStorageFilePatternVerifier.verify(file.getName());
	}

	public boolean urlBelongsToStorage(final String url) {
		if(this == NONE) {
			return true;
		}
		int index = url.lastIndexOf("/");
		String name = url.substring(index + 1);
		return externalNetcdfStorageFilePatternVerifier.verify(name);
	}

	@Override
	public boolean isNone() {
		return this == NONE;
	}


}
