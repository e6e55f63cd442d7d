/*
 * Retrofit interface that fetches the library list with one GET, X-Auth-Requirement set to client,
 * passing language and sort order as query values.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.response.LibraryResponse;

public interface LibraryService {

    @Headers({"X-Auth-Requirement: client"})
    @GET("rest/v1/api/libs")
    Call<LibraryResponse> getLibraries(@Query("lang") String lang, @Query("sort") String sort);
}
