/*
 * Retrofit interface with three GET calls that fetch terms of service, imprint and privacy policy
 * as a DocumentResponse for a library id and language, each with X-Auth-Requirement set to client.
 * A POST, with X-Auth-Requirement set to user, sends the acceptance of conditions.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.request.DocumentRequest;
import de.lorbevex.ekz.onleihe.backend.response.DocumentResponse;

public interface DocumentService {

    @GET("rest/v1/api/tos")
    @Headers({"X-Auth-Requirement: client"})
    Call<DocumentResponse> getTermsOfService(@Query("cid") String libraryId, @Query("lang") String lang);

    /**
     * Returns Call<Void>, so the caller sees only the response status, not a body.
     */
    @POST("rest/v1/user/acceptConditions")
    @Headers({"X-Auth-Requirement: user"})
    Call<Void> acceptConditions(@Body DocumentRequest request);

    @GET("rest/v1/api/imprint")
    @Headers({"X-Auth-Requirement: client"})
    Call<DocumentResponse> getImprint(@Query("cid") String libraryId, @Query("lang") String lang);

    @GET("rest/v1/api/privacy")
    @Headers({"X-Auth-Requirement: client"})
    Call<DocumentResponse> getPrivacyPolicy(@Query("cid") String libraryId, @Query("lang") String lang);

}
