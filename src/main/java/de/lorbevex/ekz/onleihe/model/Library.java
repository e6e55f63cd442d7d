package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A library. The backend's list (cid, lid, title, address, status) fills the first fields; the
 * older screens fill the others from their web service (id, name, logo, colours, media types).
 */
public class Library {

    @SerializedName("cid")
    public String cid = null;

    @SerializedName("lid")
    public String lid = null;

    @SerializedName("title")
    public String title = null;

    @SerializedName("address")
    public Address address = null;

    @SerializedName("status")
    public String status = null;

    public String id;
    public String name;
    public String logoUrl;
    public String buttonBackground;
    public String buttonText;
    public String headerBackground;
    public String loginBackground;
    public String loginText;
    public String linkText;
    public List<String> mediaTypes = new ArrayList<String>();
}
