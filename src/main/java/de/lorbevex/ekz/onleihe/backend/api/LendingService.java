/*
 * Retrofit interface with two PUT calls under rest/v1/titles, both with X-Auth-Requirement set to
 * user. One sends a LendingRequest and returns a LendingResponse; the other sends a
 * ReturnLendingRequest and returns Call<Void>, so the caller gets only the response status.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import de.lorbevex.ekz.onleihe.backend.request.LendingRequest;
import de.lorbevex.ekz.onleihe.backend.request.ReturnLendingRequest;
import de.lorbevex.ekz.onleihe.backend.response.LendingResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.PUT;

public interface LendingService {

    @PUT("rest/v1/titles/lend")
    @Headers("X-Auth-Requirement: user")
    Call<LendingResponse> lend(@Body LendingRequest request);

    @PUT("rest/v1/titles/returnlending")
    @Headers("X-Auth-Requirement: user")
    Call<Void> returnLending(@Body ReturnLendingRequest request);

}
