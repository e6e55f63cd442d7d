package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

/**
 * a forward link with a title to show.
 */
public class TitledForwardLink extends ForwardLink {

    @SerializedName("title")
    public String title = null;
}
