package nl.ixvodex.archiveserver.config.datafolderfilter;

import java.io.File;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.util.None;
import nl.ixvodex.util.SystemUtils;

/**
 * Filter on data folders and URLs of an external NetCDF storage. The relative path
 * of a folder or URL is checked against the all-valid, any-valid and not-any-valid
 * contains patterns.
 * <p>
 * {@link #NONE} accepts everything for the belongs-to-storage checks.
 */
public class ExternalNetcdfStorageDataFolderFilter implements ExternalNetcdfStorageFilter, None {

	private final ExternalNetcdfStorageFilePatternVerifier externalNetcdfStorageFilePatternVerifier;


	public static final ExternalNetcdfStorageDataFolderFilter NONE = new ExternalNetcdfStorageDataFolderFilter(
			Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList());

	public ExternalNetcdfStorageDataFolderFilter(final List<String> allValidList, final List<String> anyValidList,
			final List<String> notAnyValidList) {
		externalNetcdfStorageFilePatternVerifier = new ExternalNetcdfStorageFilePatternVerifier(allValidList,
				anyValidList, notAnyValidList);
	}

	/**
	 * @param folder     the folder whose path relative to the baseFolder is checked
	 * @param baseFolder the folder the relative path is taken from
	 * @return true when the relative path contains a pattern from the not-any-valid list
	 */
	public boolean excludeFolderAndSubFolders(final File folder, final File baseFolder) {
		String relativePathFolder = getRelativePath(folder, baseFolder);
		return !externalNetcdfStorageFilePatternVerifier.verifyNotAnyValid(relativePathFolder);
	}

	public boolean excludeURL(final String url, final String baseURL) {
		String relativePathFolder = ArchiveUtil.getRelativeURL(url, baseURL);
		return !externalNetcdfStorageFilePatternVerifier.verifyNotAnyValid(relativePathFolder);
	}

	public boolean urlBelongsToStorage(final String url, final String baseURL) {
		if(this == NONE) {
			return true;
		}
		String relativePathFolder = ArchiveUtil.getRelativeURL(url, baseURL);
		return externalNetcdfStorageFilePatternVerifier.verify(relativePathFolder);
	}


	/**
	 * @return false if the path of the file relative to the baseFolder does not match the configured patterns
	 */
	public boolean fileBelongsToStorage(final File file, final File baseFolder) {
		if(this == NONE) {
			return true;
		}
		String relativePath = getRelativePath(file, baseFolder);
		return externalNetcdfStorageFilePatternVerifier.verify(relativePath);
	}

	private static String getRelativePath(final File file, final File baseFolder) {
		if(file.equals(baseFolder)) {
			return "";
		}
		File relativePath = ArchiveUtil.getRelativeFile(file, baseFolder);
		String relativePathString = relativePath.toString();
		// surround with separators so patterns can match whole folder names
		if (SystemUtils.IS_MS_WINDOWS) {
			relativePathString = "\\" + relativePathString + "\\";
		} else {
			relativePathString = "/" + relativePathString + "/";
		}
		return relativePathString;
	}


	@Override
	public boolean isNone() {
		return this == NONE;
	}
}
