/*
 * Retrofit interface for user e-mail and login calls. The mail path takes GET to read and POST to
 * change, both with X-Auth-Requirement set to user. The login path takes POST, PUT and GET, all
 * with X-Auth-Requirement set to client, and returns login responses or login information.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.request.UserEmailRequest;
import de.lorbevex.ekz.onleihe.backend.request.UserLoginRequest;
import de.lorbevex.ekz.onleihe.backend.request.UserReLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.LoginInformationResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserEmailResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;

public interface UserService {

    @GET("rest/v1/user/mail")
    @Headers("X-Auth-Requirement: user")
    Call<UserEmailResponse> getUserEmail(
            @Query("cid") String libraryId,
            @Query("lang") String lang
    );

    @POST("rest/v1/user/mail")
    @Headers("X-Auth-Requirement: user")
    Call<Void> updateUserEmail(@Body UserEmailRequest request);

    @POST("rest/v1/user/login")
    @Headers("X-Auth-Requirement: client")
    Call<UserLoginResponse> login(@Body UserLoginRequest request);

    /**
     * Uses the same path as login but with PUT and a UserReLoginRequest body.
     */
    @PUT("rest/v1/user/login")
    @Headers("X-Auth-Requirement: client")
    Call<UserLoginResponse> reLogin(@Body UserReLoginRequest request);

    /**
     * Sends the library id as lid rather than cid, and Retrofit leaves a null redirectUri out of
     * the query.
     */
    @GET("rest/v1/user/login")
    @Headers("X-Auth-Requirement: client")
    Call<LoginInformationResponse> getLoginInformation(
            @Query("lang") String lang,
            @Query("lid") String libraryId,
            @Query("openIdRedirectUri") String redirectUri
    );
}
