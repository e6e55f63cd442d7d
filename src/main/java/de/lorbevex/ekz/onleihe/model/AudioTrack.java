package de.lorbevex.ekz.onleihe.model;

/**
 * Ein Teil eines Hörbuchs in der Titelliste des Players.
 */
public class AudioTrack {

	/** Anzeigename des Teils */
	public String name;
	/** Url des Teils */
	public String url;
	/** Lesezeichen in Millisekunden, 0 = keins */
	public int bookmarkPos = 0;
}
