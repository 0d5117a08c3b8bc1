// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.product.ProductsMetaDataRecord: the catalogue document of a products data set
package nl.ixvodex.archive.util.metadata.product;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductsMetaDataRecord implements ElasticSearchRecord {

    private String areaId;
    private String sourceId;
    private String relativePathMetaDataFile;
    private List<String> relativePathProductsFile;
    private long dataSetCreationTime;
    private long fileSize;
    private long elasticSearchRecordCreationTime;

    public ProductsMetaDataRecord() {
    }

    public ProductsMetaDataRecord(String areaId, String sourceId, String relativePathMetaDataFile, List<String> relativePathProductsFile, long dataSetCreationTime, long fileSize, long elasticSearchRecordCreationTime) {
        this.areaId = areaId;
        this.sourceId = sourceId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathProductsFile = relativePathProductsFile;
        this.dataSetCreationTime = dataSetCreationTime;
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public List<String> getRelativePathProductsFile() {
        return relativePathProductsFile;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
