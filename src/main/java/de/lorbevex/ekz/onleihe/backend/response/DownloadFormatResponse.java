package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

/**
 * a format a lent title can be downloaded in; type is the format type id (e.g. "430015").
 */
public class DownloadFormatResponse {
    @SerializedName("id")
    public String id;
    @SerializedName("type")
    public String type;
}
