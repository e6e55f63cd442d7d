/*
 * Gson maps a title's unit counts, limits and lending period into primitive fields, so absent keys
 * read as 0 or false rather than null.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.PeriodUnit;

/**
 * availability of a title and how long it may be lent.
 */
public class TitleStatusResponse {
    @SerializedName("totalUnits")
    public int totalUnits;
    @SerializedName("availableUnits")
    public int availableUnits;
    @SerializedName("reservedUnits")
    public int reservedUnits;
    @SerializedName("unlimited")
    public boolean unlimited;
    @SerializedName("customizable")
    public boolean customizable;
    @SerializedName("maxLent")
    public int maxLent;
    /**
     * maxLentUnit is the only object field and stays null when the key is missing.
     */
    @SerializedName("maxLentUnit")
    public PeriodUnit maxLentUnit;
}
