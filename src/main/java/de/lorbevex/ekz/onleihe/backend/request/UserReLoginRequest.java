package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for a silent re-login with the stored refresh token.
 */
public class UserReLoginRequest {
    @SerializedName("refreshToken")
    public String refreshToken;
}
