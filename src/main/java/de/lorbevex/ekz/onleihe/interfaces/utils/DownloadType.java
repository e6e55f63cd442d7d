package de.lorbevex.ekz.onleihe.interfaces.utils;

/**
 * Identifical Downloadtype of ACSM File
 *
 */
public enum DownloadType {
	/**
	 * toString returns this identifier rather than the constant name.
	 */
	Download("DWS_DOWNLOAD"), //identifier from ACSM Id File
	WriteLicence("DWS_WRITE_WITH_LICENSE");

	private final String value;
	private DownloadType(String value) {
		this.value = value;
	}

	/**
	 * Returns Identifier for ACSM Id File
	 */
	@Override
	public String toString() {
		return value;
	}
}
