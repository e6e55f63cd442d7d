package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

/**
 * an error code of the backend with its message.
 */
public class ErrorCode {

    @SerializedName("errorCode")
    public Integer errorCode = null;

    @SerializedName("errorMessage")
    public String errorMessage = null;
}
