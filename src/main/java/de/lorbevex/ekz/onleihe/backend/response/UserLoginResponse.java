/*
 * Gson target for the backend's login reply, holding the user id, an access token, a refresh token
 * and the token lifetime in seconds.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

/**
 * raw user login response
 */
public class UserLoginResponse {
    @SerializedName("userId")
    public String userId;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("refreshToken")
    public String refreshToken;
    /**
     * Boxed, so it stays null when the reply has no expiresInSecs key.
     */
    @SerializedName("expiresInSecs")
    public Long expiresInSecs;
}
