package de.lorbevex.ekz.onleihe.model.local;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * a simple data holder for a client token and its expiry date.
 */
public class ClientToken extends Jsonable {

    @Expose
    public String token;
    @Expose
    public Long expireDate;

    /**
     * Checks if the token is valid for the given date.
     * <p>
     * This method will check, if the token is longer valid than the given date.
     * If the token will expire or expired before this date, this method will
     * return {@code false}.
     *
     * @param date the date, for which the token validity should be checked.
     * @return {@code true} if the token is still valid; {@code false}
     *         otherwise.
     */
    public boolean isValidAt(Date date) {
        // A token that is empty or has no expiry date is never valid. The comparison is strict, so
        // a date equal to expireDate (both epoch milliseconds) already counts as expired.
        return !TextUtils.isEmpty(this.token)
                && this.expireDate != null
                && date.getTime() < this.expireDate;
    }
}
