/*
 * Retrofit interface that sends a contact request as a POST body and fetches the contact options
 * for a library and language.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.response.ContactMethodChoicesResponse;
import de.lorbevex.ekz.onleihe.backend.response.ContactRequest;

public interface ContactService {

    @POST("rest/v1/contact")
    @Headers({"X-Auth-Requirement: user"})
    Call<Void> sendContact(@Body ContactRequest request);

    /**
     * X-Auth-Requirement is set to both here, while sending a contact sets it to user.
     */
    @GET("rest/v1/contact/option")
    @Headers({"X-Auth-Requirement: both"})
    Call<ContactMethodChoicesResponse> getContactOptions(
            @Query("cid") String libraryId,
            @Query("lang") String lang
    );
}
