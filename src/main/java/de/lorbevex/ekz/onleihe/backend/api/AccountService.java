/*
 * Retrofit interface for two GET calls under rest/v1/account. Each returns a Call that sends
 * nothing until it is executed or enqueued, and each passes the library id as cid and the language
 * as lang. A null returnTabs is left out of the query by Retrofit.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.response.MyAccountStatisticsResponse;
import de.lorbevex.ekz.onleihe.backend.response.NewsResponse;

public interface AccountService {

    @GET("rest/v1/account/news")
    @Headers({"X-Auth-Requirement: client"})
    Call<NewsResponse> getNews(@Query("cid") String libraryId, @Query("lang") String lang);

    @GET("rest/v1/account/statistics")
    @Headers({"X-Auth-Requirement: user"})
    Call<MyAccountStatisticsResponse> getStatistics(
            @Query("cid") String libraryId,
            @Query("lang") String lang,
            @Query("returnTabs") Boolean returnTabs);
}
