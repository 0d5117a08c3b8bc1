// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurves: one rating curve file of a rating curves data set
package nl.ixvodex.archive.util.metadata.ratingcurve;

import nl.ixvodex.util.Period;

public class RatingCurves {

    private String areaId;
    private String url;
    private Period period;
    private long creationTime;

    public RatingCurves(String areaId, String url, Period period, long creationTime) {
        this.areaId = areaId;
        this.url = url;
        this.period = period;
        this.creationTime = creationTime;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getUrl() {
        return url;
    }

    public Period getPeriod() {
        return period;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
