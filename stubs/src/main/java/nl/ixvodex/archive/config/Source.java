// Stand-in for the maker's library class nl.ixvodex.archive.config.Source: one source of Sources.xml.
package nl.ixvodex.archive.config;

public final class Source {

    private final String sourceId;

    Source(String sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * The id that the metaData.xml files of this source name as sourceId.
     */
    public String getSourceId() {
        return sourceId;
    }
}
