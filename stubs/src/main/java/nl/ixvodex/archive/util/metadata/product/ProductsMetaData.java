// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.product.ProductsMetaData: a products data set read from its metaData.xml
package nl.ixvodex.archive.util.metadata.product;

import java.io.File;
import java.util.List;

import nl.ixvodex.archive.util.metadata.MetaData;

public class ProductsMetaData extends MetaData {

    private String sourceId;
    private List<File> products;

    public ProductsMetaData(File metaDataFile, String areaId, long dataSetCreationTime, String sourceId, List<File> products) {
        super(metaDataFile, areaId, dataSetCreationTime);
        this.sourceId = sourceId;
        this.products = products;
    }

    public String getSourceId() {
        return sourceId;
    }

    public List<File> getProducts() {
        return products;
    }

    public int getProductCount() {
        return products.size();
    }

    public File getProduct(int i) {
        return products.get(i);
    }
}
