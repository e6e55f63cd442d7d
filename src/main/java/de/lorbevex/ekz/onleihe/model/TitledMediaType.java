package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

/**
 * the media type of a title: its icon id, title and media version type.
 */
public class TitledMediaType {

    @SerializedName("iconId")
    public String iconId = null;

    @SerializedName("title")
    public String title = null;

    @SerializedName("mediaVersionTypeId")
    public String mediaVersionTypeId = null;
}
