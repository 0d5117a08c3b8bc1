// Stand-in for the maker's library class nl.ixvodex.archive.client.ElasticRequestParameters: where and how much to search.
package nl.ixvodex.archive.client;

public final class ElasticRequestParameters {

    private final String index;
    private final String type;
    private final int size;
    private final String[] requiredFields;

    private ElasticRequestParameters(ElasticRequestParametersBuilder builder) {
        this.index = builder.index;
        this.type = builder.type;
        this.size = builder.size;
        this.requiredFields = builder.requiredFields;
    }

    /** @return the index to search, null for all indices */
    public String getIndex() {
        return index;
    }

    /** @return the type to search, null for all types */
    public String getType() {
        return type;
    }

    /** @return the number of hits per page */
    public int getSize() {
        return size;
    }

    /** @return the fields of _source to fetch, null for all */
    public String[] getRequiredFields() {
        return requiredFields;
    }

    public static class ElasticRequestParametersBuilder {

        private final String index;
        private final String type;
        private final int size;
        private String[] requiredFields = null;

        public ElasticRequestParametersBuilder(String index, String type, int size) {
            this.index = index;
            this.type = type;
            this.size = size;
        }

        public ElasticRequestParametersBuilder(int size) {
            this(null, null, size);
        }

        public ElasticRequestParametersBuilder setRequiredField(String[] fields) {
            this.requiredFields = fields;
            return this;
        }

        public ElasticRequestParameters build() {
            return new ElasticRequestParameters(this);
        }
    }
}
