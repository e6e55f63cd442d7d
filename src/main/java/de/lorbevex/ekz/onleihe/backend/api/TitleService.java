/*
 * Retrofit interface for two GET calls on a title, details and status, both with
 * X-Auth-Requirement set to both and keyed by library id, a did and a lid.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.response.TitleDetailsResponse;
import de.lorbevex.ekz.onleihe.backend.response.TitleStatusResponse;

public interface TitleService {

    @GET("rest/v1/titles/details")
    @Headers({"X-Auth-Requirement: both"})
    Call<TitleDetailsResponse> getTitleDetails(
            @Query("lang") String lang,
            @Query("cid") String libraryId,
            @Query("did") String documentId,
            @Query("lid") String lendingId);

    /**
     * Takes lid before did, the reverse of getTitleDetails, so positional arguments must be
     * swapped between the two methods.
     */
    @GET("rest/v1/titles/status")
    @Headers({"X-Auth-Requirement: both"})
    Call<TitleStatusResponse> getTitleStatus(
            @Query("lang") String lang,
            @Query("cid") String libraryId,
            @Query("lid") String lendingId,
            @Query("did") String did);

}
