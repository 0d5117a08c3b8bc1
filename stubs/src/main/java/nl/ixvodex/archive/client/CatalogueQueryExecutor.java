// Stand-in for the maker's library class nl.ixvodex.archive.client.CatalogueQueryExecutor: searches that scroll through all hits.
package nl.ixvodex.archive.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.Consumer;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public final class CatalogueQueryExecutor {

    private static final TimeValue KEEP_ALIVE = TimeValue.timeValueMinutes(2);

    private CatalogueQueryExecutor() {
    }

    /**
     * Runs the query and hands every non-empty page of hits to perPage, until all hits are seen. A missing index gives no hits.
     */
    public static void performSearch(QueryBuilder query, Consumer<SearchHit[]> perPage, ElasticRequestParameters parameters, RestHighLevelClient client) {
        SearchRequest request = parameters.getIndex() == null ? new SearchRequest() : new SearchRequest(parameters.getIndex());
        if (parameters.getType() != null) request.types(parameters.getType());
        request.indicesOptions(IndicesOptions.lenientExpandOpen());
        SearchSourceBuilder source = new SearchSourceBuilder().query(query).size(parameters.getSize());
        if (parameters.getRequiredFields() != null) source.fetchSource(parameters.getRequiredFields(), null);
        request.source(source).scroll(KEEP_ALIVE);
        String scrollId = null;
        try {
            SearchResponse response = client.search(request, RequestOptions.DEFAULT);
            scrollId = response.getScrollId();
            SearchHit[] hits = response.getHits().getHits();
            while (hits != null && hits.length > 0) {
                perPage.accept(hits);
                response = client.scroll(new SearchScrollRequest(scrollId).scroll(KEEP_ALIVE), RequestOptions.DEFAULT);
                scrollId = response.getScrollId();
                hits = response.getHits().getHits();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            clearScroll(scrollId, client);
        }
    }

    public static void searchInCatalogue(QueryBuilder query, DefaultResponseParser parser, ElasticRequestParameters parameters, RestHighLevelClient client) {
        performSearch(query, parser::parse, parameters, client);
    }

    public static List<Object> getResultFromCatalogue(QueryBuilder query, DefaultResponseParser parser, ElasticRequestParameters parameters, RestHighLevelClient client) {
        searchInCatalogue(query, parser, parameters, client);
        return parser.getResult();
    }

    private static void clearScroll(String scrollId, RestHighLevelClient client) {
        if (scrollId == null) return;
        ClearScrollRequest request = new ClearScrollRequest();
        request.addScrollId(scrollId);
        try {
            client.clearScroll(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            // the scroll expires by itself
        }
    }
}
