// Stand-in for the maker's library class nl.ixvodex.archive.client.DefaultResponseParser: reads search hits into objects of a class.
package nl.ixvodex.archive.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.search.SearchHit;

public class DefaultResponseParser {

    private static final Logger log = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Class<?> clazz;
    private final List<Object> result = new ArrayList<>();

    public DefaultResponseParser(Class clazz) {
        this.clazz = clazz;
    }

    /** Adds the _source of each hit, read as the parser's class; a hit that cannot be read is logged and skipped. */
    public void parse(SearchHit[] hits) {
        for (SearchHit hit : hits) {
            try {
                result.add(OBJECT_MAPPER.readValue(hit.getSourceAsString(), clazz));
            } catch (IOException e) {
                log.error("Error when trying to parse a elastic record to an object", e);
            }
        }
    }

    public List<Object> getResult() {
        return result;
    }
}
