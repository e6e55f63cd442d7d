/*
 * Retrofit interface for logging a client in and for fetching that client's capabilities by client
 * id and language.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.request.ClientLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.ClientCapabiltiesResponse;
import de.lorbevex.ekz.onleihe.backend.response.ClientLoginResponse;

public interface ClientService {

    @POST("rest/v1/client/login")
    @Headers("X-Auth-Requirement: none")
    Call<ClientLoginResponse> clientLogin(@Body ClientLoginRequest request);

    /**
     * Carries no X-Auth-Requirement header, unlike clientLogin, and sends the id as clientId
     * rather than the cid used by other calls.
     */
    @GET("rest/v1/client/capabilities")
    Call<ClientCapabiltiesResponse> getClientCapabilities(
            @Query("clientId") String clientId,
            @Query("lang") String lang
    );
}
