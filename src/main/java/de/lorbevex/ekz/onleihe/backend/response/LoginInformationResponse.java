package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

/**
 * how a library's users log in: the kind of login and the labels of its fields.
 */
public class LoginInformationResponse {
    @SerializedName("libraryAuthType")
    public String libraryAuthType;
    @SerializedName("openIdAuthorizeUri")
    public String openIdAuthorizeUri;
    @SerializedName("title")
    public String title;
    @SerializedName("hint")
    public String hint;
    @SerializedName("userIdField")
    public String userIdField;
    @SerializedName("userPasswordField")
    public String userPasswordField;
}
