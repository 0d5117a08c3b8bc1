// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastMetaDataRecord: the catalogue document of a forecast time series in a NetCDF file of an external storage
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetcdfStorageForecastMetaDataRecord extends NetcdfStorageMetaDataRecord {

    private long forecastTime;

    public NetcdfStorageForecastMetaDataRecord() {
    }

    public NetcdfStorageForecastMetaDataRecord(String relativePathNetcdfFile, String externalStorageId, String sourceId, String areaId, String moduleInstanceId, String parameterId, String variable, List<String> locationIds, String ensembleId, long startTime, long endTime, long timeStep, long[] times, float scaleFactor, float offSet, float missingValue, long fileSize, float fileSizeWeight, List<NetcdfStorageAttribute> attributes, long dataSetCreationTime, long elasticSearchRecordCreationTime, long forecastTime) {
        super(relativePathNetcdfFile, externalStorageId, sourceId, areaId, moduleInstanceId, parameterId, variable, locationIds, ensembleId, startTime, endTime, timeStep, times, scaleFactor, offSet, missingValue, fileSize, fileSizeWeight, attributes, dataSetCreationTime, elasticSearchRecordCreationTime);
        this.forecastTime = forecastTime;
    }

    public long getForecastTime() {
        return forecastTime;
    }
}
