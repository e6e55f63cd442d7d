/*
 * Gson maps a user's reservation settings: notification address, pause end and automatic lending.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ReservationResponse {
    @SerializedName("notificationEmail")
    public String notificationEmail;
    @SerializedName("pausedUntil")
    public Date pausedUntil;
    /**
     * Stays false when the key is missing.
     */
    @SerializedName("automaticLending")
    public boolean automaticLending;
}
