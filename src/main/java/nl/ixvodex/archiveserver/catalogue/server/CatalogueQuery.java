package nl.ixvodex.archiveserver.catalogue.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TripleBox;

/**
 * The filters of a catalogue search; ElasticEmbeddedClient turns them into an Elasticsearch bool filter. A term filter matches a
 * field's exact value, a from query a field at or above a value, a period filter records whose [start, end] fields overlap the period.
 * Values are kept as given (a null term value is an error in Elasticsearch, never a wider search).
 */
public class CatalogueQuery {

    private final List<Box<String, String>> termFilters = new ArrayList<>();
    private final List<Box<String, Long>> fromQuery = new ArrayList<>();
    private final List<TripleBox<Period, String, String>> periodFilters = new ArrayList<>();

    public void addTermFilter(String field, String value) {
        termFilters.add(new Box<>(field, value));
    }

    public void addFromQuery(String field, long value) {
        fromQuery.add(new Box<>(field, value));
    }

    public void addPeriodFilter(Period period, String startField, String endField) {
        periodFilters.add(new TripleBox<>(period, startField, endField));
    }

    public List<Box<String, String>> getTermFilters() {
        return Collections.unmodifiableList(termFilters);
    }

    public List<Box<String, Long>> getFromQuery() {
        return Collections.unmodifiableList(fromQuery);
    }

    public List<TripleBox<Period, String, String>> getPeriodFilters() {
        return Collections.unmodifiableList(periodFilters);
    }
}
