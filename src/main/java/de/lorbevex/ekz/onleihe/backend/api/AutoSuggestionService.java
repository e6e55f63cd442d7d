/*
 * Retrofit interface with one POST to rest/v1/search/suggest: the request object is serialized as
 * the body, and the parsed response comes back through the returned Call.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import de.lorbevex.ekz.onleihe.backend.request.AutoSuggestionRequest;
import de.lorbevex.ekz.onleihe.backend.response.AutoSuggestionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface AutoSuggestionService {

    @Headers({"X-Auth-Requirement: client"})
    @POST("rest/v1/search/suggest")
    Call<AutoSuggestionResponse> suggest(@Body AutoSuggestionRequest request);

}
