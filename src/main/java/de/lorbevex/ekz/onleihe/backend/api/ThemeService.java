/*
 * Retrofit interface with one GET, X-Auth-Requirement set to client, that fetches a library's
 * theme and passes only the library id as cid.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.response.ThemeResponse;

public interface ThemeService {

    @GET("rest/v1/api/theme")
    @Headers({"X-Auth-Requirement: client"})
    Call<ThemeResponse> getTheme(@Query("cid") String libraryId);

}
