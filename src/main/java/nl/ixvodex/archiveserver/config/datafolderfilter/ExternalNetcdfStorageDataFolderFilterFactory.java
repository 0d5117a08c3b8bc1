/*
 * Turns optional castor constraint objects into filter instances. A null constraint yields the
 * filter's NONE constant. Otherwise the all-valid, any-valid and not/any-valid sections are each
 * flattened into a list of contains strings and passed to the filter constructor in that order.
 * Two overloads of createContainsList do the flattening, one for file-name elements and one for
 * data-folder elements.
 */
package nl.ixvodex.archiveserver.config.datafolderfilter;

import java.util.ArrayList;

import nl.ixvodex.fews.castor.archive.DataFolderFilterConstraintsComplexType;
import nl.ixvodex.fews.castor.archive.FileNameFilterConstraintsComplexType;
import nl.ixvodex.fews.castor.archive.MultipleDataFolderContainsComplexType;
import nl.ixvodex.fews.castor.archive.MultipleFileContainsComplexType;

/**
 * Creates the external NetCDF storage filters from their castor configuration.
 */
public final class ExternalNetcdfStorageDataFolderFilterFactory {
	/**
	 * Private constructor, so the class is used only through its static factory methods.
	 */
	private ExternalNetcdfStorageDataFolderFilterFactory() {
	}

	public static ExternalNetcdfStorageFileNameFilter createFileNameFilterFromCastor(
			final FileNameFilterConstraintsComplexType constraintsComplexType) {
		if(constraintsComplexType == null) {
			return ExternalNetcdfStorageFileNameFilter.NONE;
		}

		ArrayList<String> allValidList = createContainsList(constraintsComplexType.getAllValid());
		ArrayList<String> anyValidList = createContainsList(constraintsComplexType.getAnyValid());
		// The not section is optional; without it the exclusion list stays empty rather than null.
		ArrayList<String> notAnyList = new ArrayList<String>();
		if (constraintsComplexType.getNot() != null)
		{
			notAnyList = createContainsList(constraintsComplexType.getNot().getAnyValid());
		}
		return new ExternalNetcdfStorageFileNameFilter(allValidList, anyValidList, notAnyList);
	}

	public static ExternalNetcdfStorageDataFolderFilter createDataFolderFilterFromCastor(
			final DataFolderFilterConstraintsComplexType constraintsComplexType) {

		if(constraintsComplexType == null) {
			return ExternalNetcdfStorageDataFolderFilter.NONE;
		}

		ArrayList<String> allValidList = createContainsList(constraintsComplexType.getAllValid());
		ArrayList<String> anyValidList = createContainsList(constraintsComplexType.getAnyValid());
		ArrayList<String> notAnyList = new ArrayList<>();
		// As for file names, a missing not section leaves the exclusion list empty.
		if (constraintsComplexType.getNot() != null)
		{
			notAnyList = createContainsList(constraintsComplexType.getNot().getAnyValid());
		}
		return new ExternalNetcdfStorageDataFolderFilter(allValidList, anyValidList, notAnyList);

	}

	/**
	 * A null section gives an empty list, so the filter constructors always receive non-null
	 * lists. Otherwise each entry's contains string is copied in index order, e.g. entries "a" and
	 * "b" give [a, b].
	 */
	private static ArrayList<String> createContainsList(final MultipleFileContainsComplexType allValidList) {
		ArrayList<String> allValidContainsList = new ArrayList<String>();
		if (allValidList == null) {
			return allValidContainsList;
		}
		for (int i = 0; i < allValidList.getFileContainsCount(); i++) {
			allValidContainsList.add(allValidList.getFileContains(i).getContains());
		}
		return allValidContainsList;
	}

	/**
	 * Same flattening as the file-name overload, reading data-folder entries instead.
	 */
	private static ArrayList<String> createContainsList(final MultipleDataFolderContainsComplexType allValidList) {
		ArrayList<String> allValidContainsList = new ArrayList<String>();
		if (allValidList == null) {
			return allValidContainsList;
		}
		for (int i = 0; i < allValidList.getDataFolderContainsCount(); i++) {
			allValidContainsList.add(allValidList.getDataFolderContains(i).getContains());
		}
		return allValidContainsList;
	}
}
