package de.lorbevex.ekz.onleihe.model;

/**
 * One part of a lent audiobook in the older player list: its name, URL and bookmark (ms).
 */
public class AudioTrack {

    public String name;
    public String url;
    public int bookmarkPos;
}
