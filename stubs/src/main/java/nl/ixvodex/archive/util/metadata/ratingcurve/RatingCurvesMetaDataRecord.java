// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaDataRecord: the catalogue document of one rating curve file of a rating curves data set
package nl.ixvodex.archive.util.metadata.ratingcurve;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RatingCurvesMetaDataRecord implements ElasticSearchRecord {

    private String areaId;
    private String relativePathMetaDataFile;
    private String relativePathRatingCurveFile;
    private long startTime;
    private long endTime;
    private long fileSize;
    private long elasticSearchRecordCreationTime;
    private long dataSetCreationTime;

    public RatingCurvesMetaDataRecord() {
    }

    public RatingCurvesMetaDataRecord(String areaId, String relativePathMetaDataFile, String relativePathRatingCurveFile, long startTime, long endTime, long fileSize, long elasticSearchRecordCreationTime, long dataSetCreationTime) {
        this.areaId = areaId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathRatingCurveFile = relativePathRatingCurveFile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public String getRelativePathRatingCurveFile() {
        return relativePathRatingCurveFile;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }
}
