package nl.ixvodex.archiveserver.config.datafolderfilter;

import java.util.List;

/**
 * Class that checks whether a path matches with the given all-valid, any-valid and not-any-valid lists
 */
public class ExternalNetcdfStorageFilePatternVerifier {

	private final List<String> allValidList;
	private final List<String> anyValidList;
	private final List<String> notAnyValidList;

	public ExternalNetcdfStorageFilePatternVerifier(final List<String> allValidList, final List<String> anyValidList,
			final List<String> notAnyValidList) {
		this.allValidList = allValidList;
		this.anyValidList = anyValidList;
		this.notAnyValidList = notAnyValidList;
	}

	/**
	 * @return true if all valid patterns have been found within the path, at least one of the any valid patterns
	 * (if any are given) has been found and none of the not any valid patterns have been found within the path
	 */
	public boolean verify(final String relativePathString)
	{
		if (!verifyAllValid(relativePathString)) {
			return false;
		}
		if (!verifyAnyValid(relativePathString)) {
			return false;
		}
		return verifyNotAnyValid(relativePathString);
	}

	/**
	 * @return false if a pattern from the "not any valid" list has been found in the path
	 */
	public boolean verifyNotAnyValid(final String relativePathString) {
		for (String validPattern : notAnyValidList) {
			if (relativePathString.contains(validPattern)) {
				return false;
			}
		}
		return true;
	}

	private boolean verifyAnyValid(final String relativePathString) {
		if (anyValidList.isEmpty()) return true;// default with empty list.
		for (String validPattern : anyValidList) {
			if (relativePathString.contains(validPattern)) {
				return true;
			}
		}
		return false;
	}

	private boolean verifyAllValid(final String relativePathString) {
		for (String validPattern : allValidList) {
			if (!relativePathString.contains(validPattern)) {
				return false;
			}
		}
		return true;
	}

}
