// Stand-in for the maker's library class nl.ixvodex.archive.config.ArchiveEventType: one event type of EventTypes.xml.
package nl.ixvodex.archive.config;

public final class ArchiveEventType {

    private final boolean historicalEvent;

    ArchiveEventType(boolean historicalEvent) {
        this.historicalEvent = historicalEvent;
    }

    /**
     * True for the event types whose events the historical events exporter exports.
     */
    public boolean isHistoricalEvent() {
        return historicalEvent;
    }
}
