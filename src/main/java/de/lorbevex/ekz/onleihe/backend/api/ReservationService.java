/*
 * Retrofit interface for the single path rest/v1/titles/reserve, where the calls differ only by
 * HTTP method. POST and PUT send a ReservationRequest body, DELETE and GET send query values, and
 * every call sets X-Auth-Requirement to user.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.request.ReservationRequest;
import de.lorbevex.ekz.onleihe.backend.response.ReservationResponse;

public interface ReservationService {

    @POST("rest/v1/titles/reserve")
    @Headers("X-Auth-Requirement: user")
    Call<ReservationResponse> reserve(@Body ReservationRequest request);

    @PUT("rest/v1/titles/reserve")
    @Headers("X-Auth-Requirement: user")
    Call<ReservationResponse> updateReservation(@Body ReservationRequest request);

    /**
     * Library id, language and did go in the query; getReservation lists them in a different
     * order, which only changes their order in the query string.
     */
    @DELETE("rest/v1/titles/reserve")
    @Headers("X-Auth-Requirement: user")
    Call<Void> cancelReservation(@Query("cid") String libraryId, @Query("lang") String lang,
                                 @Query("did") String did);

    @GET("rest/v1/titles/reserve")
    @Headers("X-Auth-Requirement: user")
    Call<ReservationResponse> getReservation(@Query("lang") String lang,
                                             @Query("cid") String libraryId,
                                             @Query("did") String did);

}
