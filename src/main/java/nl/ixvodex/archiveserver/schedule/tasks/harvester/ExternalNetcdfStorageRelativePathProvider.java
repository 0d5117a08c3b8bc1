package nl.ixvodex.archiveserver.schedule.tasks.harvester;

import java.io.File;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.util.SystemUtils;

/**
 * Helper class that provides functionality for the paths of external netcdf
 * storages.
 *
 */
public class ExternalNetcdfStorageRelativePathProvider {

	/**
	 * Get the relative path of a file, no matter if the FileServer has a dataFolder
	 * specified or a THREDDS url.
	 */
	public static String getRelativePath(String filePath, File dataFolder, String threddsCatalogueURL) {
		String relativePath;
		if (dataFolder != null) {
			relativePath = ArchiveUtil.getRelativeFile(new File(filePath), dataFolder).toString();
		} else {
			relativePath = ArchiveUtil.getRelativeURL(filePath, threddsCatalogueURL);
		}
		return relativePath;
	}

	/**
	 * Returns the path of the file relative to the base folder, enclosed in the
	 * platform's path separators, or an empty string if both are the same.
	 */
	private static String getRelativePathDataFolder(File file, File baseFolder) {
		if (file.equals(baseFolder)) {
			return "";
		}
		File relativePath = ArchiveUtil.getRelativeFile(file, baseFolder);
		String relativePathString = relativePath.toString();
		if (SystemUtils.IS_MS_WINDOWS) {
			relativePathString = "\\" + relativePathString + "\\";
		} else {
			relativePathString = "/" + relativePathString + "/";
		}
		return relativePathString;
	}
}
