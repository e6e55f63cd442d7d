/*
 * Collects string and integer constants shared across the app: web-service command names and
 * return codes, media-type codes, preference keys, tag names, filter and reservation values, plus
 * small enums for list layout, list row kinds and player controls. Apart from simple getters, the
 * only logic is in the two player-control lookups, which map a number or a name back to an enum
 * constant. Values are fixed in the code, and most fields are final.
 */
package de.lorbevex.ekz.onleihe.common;

public class Constants {
	/**
	 * Web-service command strings, kept apart from the lower-case MM_ and SR_ command sets further
	 * down, which use different values.
	 */
	public static final String WS_COMMAND_LOGIN = "login";
	public static final String WS_COMMAND_LIBRARYLIST = "getLibraryList";
	public static final String WS_COMMAND_LIBRARYDETAILS = "getLibraryDetails";
	public static final String WS_COMMAND_GETNEWADDEDTITLES = "getNewAddedTitles";
	public static final String WS_COMMAND_GETRETURNEDTITLES = "getReturnedTitles";
	public static final String WS_COMMAND_GETBESTLENDINGTITLES = "getBestLendingTitles";
	public static final String WS_COMMAND_GETTITLESFORCATEGORY = "getTitlesForCategory";
	public static final String WS_COMMAND_GETSUBCATEGORIES = "getSubCategories";
	public static final String WS_COMMAND_LENDTITLE = "lendTitle";
	public static final String WS_COMMAND_RESERVETITLE = "reserveTitle";
	public static final String WS_COMMAND_GETTITLE = "getTitle";
	public static final String WS_COMMAND_SEARCHTITLE = "getTitlesForSearchterm";
    public static final String LENDEDTITLESKEY = "lendedTitles";
	public static final String WS_EMAIL_ERROR = "mailError";
	/**
	 * Media-type codes are stored as strings, and unlike most fields here they are not final, so
	 * any code can reassign them at run time.
	 */
	public static String MEDIATYPE_EBOOK = "400008";
	public static String MEDIATYPE_EBOOK_BAKERTAYLOR = "400201";
	public static String MEDIATYPE_PDF = "400001";
	public static String MEDIATYPE_PDF_SUPPORTED = "400101";
	public static String MEDIATYPE_EAUDIO = "400002";
	public static String MEDIATYPE_EMUSIC = "400003";
	public static String MEDIATYPE_EVIDEO = "400004";
	public static String MEDIATYPE_EMAGAZIN = "400005";
	public static String MEDIATYPE_EMAGAZIN_SUPPORTED = "400105";
	public static String MEDIATYPE_EPAPER = "400006";
	public static String MEDIATYPE_EAUDIO_STREAMING = "400009";
	public static String MEDIATYPE_EMUSIC_STREAMING = "400010";


	/**
	 * The MM_ command values are all lower case, so they differ from the WS_ commands even where
	 * the meaning looks close, for example lendedtitles against LENDEDTITLESKEY.
	 */
	public static String MM_COMMAND_RESERVEDTITLES = "reservedtitles";
	public static String MM_COMMAND_LENDEDTITLES = "lendedtitles";

	/**
	 * Search-request kinds; each value is a short keyword, distinct from the WS_COMMAND strings
	 * for the same lists.
	 */
	public static String SR_COMMAND_FULLTEXT = "fulltext";
	public static String SR_COMMAND_CATEGORY = "category";
	public static String SR_COMMAND_NEWTITLES = "new";
	public static String SR_COMMAND_BESTTITLES = "best";
	public static String SR_COMMAND_RETURNEDTITLES = "return";

	// Preferencekeys
	public final static String PREFS_LIBRARIES = "libraries";
	public final static String PREFS_READER_IS_INSTALLED = "readerisinstalled";
	public final static String PREFS_WHATSNEW_READ_VERSION = "whatsnewreadversion";
	public final static String PREFS_LIBRARY_NAME = "libraryname";
	public final static String PREFS_LIBRARY_ID = "libraryid";
	public final static String PREFS_LIBRARY_USER = "libraryuser";
	public final static String PREFS_USERNAME = "userkey";
	public final static String PREFS_PASSWORD = "password";
	public final static String PREFS_MAILKEY = "mailkey";
	public final static String PREFS_LAST_PLAYING_TITLE_ID = "lastplayingtitleid";
	public final static String PREFS_LAST_PLAYING_TITLE_TRACK = "lastplayingtitletrack";
	public final static String PREFS_AGB_ACCEPTED = "agbaccepted";
	/**
	 * Unlike the other PREFS_ entries, this names the preferences file itself rather than a key
	 * stored inside it.
	 */
	public final static String PREFS_FILE = "OnleihePreferences";
	public final static String PREFS_LISTVIEWTYPE = "listviewtype";
	public final static String PREFS_PREFERENCEMIGRATION = "DefaultPreferencesMigration";
	public final static String PREFS_FILTER_SETTING = "filtersetting";
	public final static String PREFS_PUSH = "pushnotification";
    /**
     * Forward and backward seek share the same step, but they are separate fields, so changing one
     * leaves the other unchanged.
     */
    public static final int seekForwardTime = 30000;
    public static final int seekBackwardTime = 30000;
    public static final int ONLEIHE_NOTIFICATION_ID = 1;



	// WebserviceReturnCodes
	public final static String WS_NETWORK_ERROR = "1";
	public final static String WS_LOGIN_FAILED = "2";
	/**
	 * These request states are ints and form a separate set from the String return codes, so
	 * WS_REQUEST_RUNNING and WS_NETWORK_ERROR can both hold 1 without clashing.
	 */
	public final static int WS_REQUEST_RUNNING = 1;
	public final static int WS_REQUEST_FINISHED = 2;
	public final static int WS_REQUEST_ERROR = 3;
	/**
	 * Return codes are kept as strings, like the two error codes above, so they compare as text,
	 * not as numbers.
	 */
	public final static String WS_MEDIUM_NOT_AVAILABLE = "22";
	public final static String WS_TOO_MANY_LENDED = "36";
	public final static String WS_TOO_MANY_RESERVATIONS = "37";

	// Filter settings
	public static final int FILTER_ALL = 0;
	public static final int FILTER_AVAIL = 1;

	// XML-/Jsontags
	public final static String LOGOKEY = "logo";
	public final static String LIBRARYKEY = "library";
	public final static String USERNAME = "userName";
	/**
	 * Holds the same value as PREFS_LIBRARIES but sits in the tag group rather than the preference
	 * keys.
	 */
	public final static String LIBRARIESKEY = "libraries";
	public final static String USERHANDLEKEY = "userHandle";
	/**
	 * Reservation status values are ints, unlike the string return codes.
	 */
	public static final int RESERVATION_STATUS_PENDING = 999010;
	public static final int RESERVATION_STATUS_ACTIVE = 999011;
	public static final String RESERVEDTITLESKEY = "reservedTitles";

	/**
	 * Pairs each layout with a numeric id that getId exposes; the stored name has no getter here.
	 */
	public static enum ListViewTypes {
		LIST(0, "List"), GRID(1, "GRID");

		final int id;
		final String name;

		ListViewTypes(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}
	}

	public static enum ListItemRowType {
		LIST_ITEM, HEADER_ITEM
	}

	/**
	 * Each player command carries a number and a lower-case name; both lookups scan values() in
	 * declaration order and return null when nothing matches.
	 */
	public static enum mPlayerControl {
		PLAYER_PAUSE(0, "pause"), PLAYER_PLAY(1, "play"), PLAYER_FFW(2, "ffw"), PLAYER_REW(3, "rew"), PLAYER_NEXT(4, "next"), PLAYER_PREV(5, "prev");

		mPlayerControl(int num, String name) {
			this.numControl = num;
			this.nameControl = name;
		}

		;

		final int numControl;
		final String nameControl;

		/**
		 * Example: 2 returns PLAYER_FFW, while 6 or -1 return null.
		 */
		public static mPlayerControl toPlayerControl(int val) {
			mPlayerControl retPlayerControl = null;

			for (mPlayerControl tempPlayerControl : mPlayerControl.values()) {
				if (tempPlayerControl.getValue() == val) {
					retPlayerControl = tempPlayerControl;
					break;
				}

			}
			return retPlayerControl;
		}

		public static mPlayerControl toPlayerControl(String name) {
			mPlayerControl retPlayerControl = null;

			for (mPlayerControl tempPlayerControl : mPlayerControl.values()) {
				// Prefixing an empty string turns a null argument into the text null, so null
				// input returns null instead of throwing; because case is ignored, FFW and ffw
				// both give PLAYER_FFW.
				if (tempPlayerControl.getName().equalsIgnoreCase("" + name)) {
					retPlayerControl = tempPlayerControl;
					break;
				}

			}
			return retPlayerControl;
		}

		public int getValue() {
			return numControl;
		}

		public String getName() {
			return nameControl;
		}

	}

}
