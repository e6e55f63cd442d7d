/*
 * Holds three optional strings, a merchant, a session id and a user id, that Gson maps from JSON
 * keys of the same names. Unlike the AppUtils-based models, equality and hashing here use
 * java.util.Objects, whose equals treats two nulls as equal and whose hash combines the fields in
 * the order they are passed.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * CustomData
 */
public class CustomData {

    /**
     * Merchant identifier
     */
    @SerializedName("merchant")
    public String merchant = null;

    /**
     * The session ID of the current user
     */
    @SerializedName("sessionId")
    public String sessionId = null;

    /**
     * The user ID of the current user
     */
    @SerializedName("userId")
    public String userId = null;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CustomData customData = (CustomData) o;
        // Two instances with all fields null compare equal, since Objects.equals returns true for
        // null against null.
        return Objects.equals(this.merchant, customData.merchant)
               && Objects.equals(this.sessionId, customData.sessionId)
               && Objects.equals(this.userId, customData.userId);
    }

    @Override
    public int hashCode() {
        // Objects.hash is order-sensitive, so this field list must stay paired with the fields
        // compared in equals; a null field contributes zero to the combined hash.
        return Objects.hash(this.merchant, this.sessionId, this.userId);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class CustomData {\n");

        sb.append("    merchant: ").append(toIndentedString(this.merchant)).append("\n");
        sb.append("    sessionId: ").append(toIndentedString(this.sessionId)).append("\n");
        sb.append("    userId: ").append(toIndentedString(this.userId)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
