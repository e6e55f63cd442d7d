/*
 * Gson target for a backend reply that carries the user's email address.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

public class UserEmailResponse {
    @SerializedName("email")
    public String email;
}
