/*
 * Retrofit interface with one GET to rest/v1/dummy that sends the X-Auth-Requirement user and
 * X-Auth-Interceptor loginTrigger headers and expects a UserLoginResponse.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface DummyService {

    @Headers({
            "X-Auth-Requirement: user",
            "X-Auth-Interceptor: loginTrigger"
    })
    @GET("rest/v1/dummy")
    Call<UserLoginResponse> dummy();
}
