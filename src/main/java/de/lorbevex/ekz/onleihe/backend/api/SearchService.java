/*
 * Posts search requests to a URL chosen per call. The helper takes the endpoint from the request's
 * forward link and sends the same request, unchanged, as the body.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.SearchResponse;
import de.lorbevex.ekz.onleihe.model.ForwardLink;

public interface SearchService {

    @POST
    @Headers({"X-Auth-Requirement: both"})
    Call<SearchResponse> search(@Url String url, @Body EnrichedForwardLinkRequest<SearchRequest> request);

    static class SearchEndpoints {

        // Uses the forward link's fragment as endpoint if present, otherwise the default query endpoint
        public static Call<SearchResponse> search(SearchService service, EnrichedForwardLinkRequest<SearchRequest> request) {
            // A null request throws NullPointerException here, before any call is built.
            ForwardLink fl = request.forwardLink;
            // rest/v1 and the fragment are concatenated with no separator, so a fragment "/x"
            // gives "rest/v1/x", which Retrofit resolves against its base URL.
            return service.search(fl != null && fl.fragment != null ? "rest/v1" + fl.fragment : "rest/v1/search/query", request);
        }
    }
}
