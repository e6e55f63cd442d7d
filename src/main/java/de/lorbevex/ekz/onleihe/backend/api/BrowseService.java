/*
 * Posts browse requests to a URL chosen per call. The helper picks the endpoint from the request's
 * forward link and passes the same request on, unchanged, as the body.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import de.lorbevex.ekz.onleihe.backend.request.BrowseRequest;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.response.BrowseResponse;
import de.lorbevex.ekz.onleihe.model.ForwardLink;

public interface BrowseService {

    @POST
    @Headers({"X-Auth-Requirement: both"})
    Call<BrowseResponse> browse(@Url String url, @Body EnrichedForwardLinkRequest<BrowseRequest> request);

    static class BrowseEndpoints {

        // Uses the forward link's fragment as endpoint if present, otherwise the default browse endpoint
        public static Call<BrowseResponse> browse(BrowseService service, EnrichedForwardLinkRequest<BrowseRequest> request) {
            ForwardLink fl = request.forwardLink;
            // The fragment is joined to rest/v1 with no separator added, so a fragment "/x" gives
            // the relative URL "rest/v1/x", which Retrofit resolves against its base URL.
            return service.browse(fl != null && fl.fragment != null ? "rest/v1" + fl.fragment : "rest/v1/search/browse", request);
        }
    }
}
