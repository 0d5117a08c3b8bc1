// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaData: a rating curves data set read from its metaData.xml
package nl.ixvodex.archive.util.metadata.ratingcurve;

import java.io.File;
import java.util.List;

import nl.ixvodex.archive.util.metadata.MetaData;

public class RatingCurvesMetaData extends MetaData {

    private List<RatingCurves> files;

    public RatingCurvesMetaData(File metaDataFile, String areaId, long dataSetCreationTime, List<RatingCurves> files) {
        super(metaDataFile, areaId, dataSetCreationTime);
        this.files = files;
    }

    public List<RatingCurves> getFiles() {
        return files;
    }

    public int getRatingCurvesFilesCount() {
        return files.size();
    }

    public RatingCurves getRatingCurves(int i) {
        return files.get(i);
    }
}
