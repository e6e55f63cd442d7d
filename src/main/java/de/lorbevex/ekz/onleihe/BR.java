package de.lorbevex.ekz.onleihe;

/**
 * A data binding compiler generated class containing all bindable variable IDs.
 */
public class BR {
  /**
   * 0 is the ID the data binding library treats as "all properties changed". Every other ID is a
   * distinct positive value.
   */
  public static final int _all = 0;

  /**
   * Entries are listed alphabetically by name, and the numbers carry no order. Changing a value or
   * reusing one for two names mixes up change notifications between properties.
   */
  public static final int acceptButtonEnabled = 94;

  public static final int accepted = 193;

  public static final int accountName = 209;

  public static final int actionAvailable = 204;

  public static final int actionsAvailable = 137;

  public static final int actionsVisible = 88;

  public static final int activateEnabled = 157;

  public static final int activated = 231;

  public static final int activationEmail = 170;

  public static final int activeAccount = 207;

  public static final int addMoreAvailable = 152;

  public static final int allText = 215;

  public static final int alpha = 101;

  public static final int anyTrackToPlay = 9;

  public static final int askForDelete = 27;

  public static final int audioPreviewAvailable = 83;

  public static final int audioPreviewLoading = 5;

  public static final int audioPreviewPlayTime = 31;

  public static final int audioPreviewPlaying = 120;

  public static final int audioVM = 185;

  public static final int audioViewModel = 112;

  public static final int bookOpen = 194;

  public static final int bookmarkClickedListener = 91;

  public static final int bookmarkOnCurrentPage = 143;

  public static final int borderSize = 2;

  public static final int borderSizeAsString = 169;

  public static final int cancelListener = 54;

  public static final int careAnnotation = 84;

  public static final int careBookmark = 13;

  public static final int careChapter = 20;

  public static final int clickListener = 107;

  public static final int color = 86;

  public static final int colorAsString = 28;

  public static final int colors = 4;

  public static final int columns = 1;

  public static final int contextMenuClickListener = 160;

  public static final int contextMenuVisible = 39;

  public static final int count = 73;

  public static final int coverImageUrl = 87;

  public static final int currentChapter = 220;

  public static final int currentNote = 103;

  public static final int currentPage = 60;

  public static final int currentPlayTime = 122;

  public static final int currentSettingsTab = 130;

  public static final int currentTextSelection = 230;

  public static final int currentTrack = 191;

  public static final int description = 90;

  public static final int device = 30;

  public static final int documentTypeDescription = 153;

  public static final int documentTypeIcon = 198;

  public static final int dropDown = 6;

  public static final int duration = 97;

  public static final int editMode = 199;

  public static final int editModeReady = 65;

  public static final int editable = 221;

  public static final int email = 50;

  public static final int emailErrorInvisible = 132;

  public static final int emailValid = 217;

  public static final int entries = 197;

  public static final int epub = 45;

  public static final int error = 212;

  public static final int excerpt = 82;

  public static final int facetsViewModel = 95;

  public static final int filterBarViewModel = 148;

  public static final int filterCount = 139;

  public static final int filterable = 189;

  public static final int filters = 113;

  public static final int firstAccount = 33;

  public static final int fontSize = 3;

  public static final int formChecked = 177;

  public static final int fragmentManager = 21;

  public static final int globalNewsHtml = 140;

  public static final int globalNewsPlaceholder = 116;

  public static final int groupSelectedListener = 76;

  public static final int groups = 224;

  public static final int historyItems = 46;

  public static final int html = 184;

  public static final int icon = 35;

  public static final int image = 71;

  public static final int imageUrl = 100;

  public static final int inAlertDialog = 223;

  public static final int individualAccountName = 62;

  public static final int individualUsername = 227;

  public static final int info = 70;

  public static final int invalidatedRange = 79;

  public static final int isOverallPlayMode = 188;

  public static final int item = 142;

  public static final int itemClickListener = 118;

  public static final int itemCount = 171;

  public static final int items = 29;

  public static final int label = 111;

  public static final int libraryName = 32;

  public static final int librarySelected = 14;

  public static final int limit = 181;

  public static final int listActionMode = 104;

  public static final int listItems = 11;

  public static final int listViewModel = 159;

  public static final int listener = 64;

  public static final int loading = 144;

  public static final int localNewsHtml = 85;

  public static final int localNewsPlaceholder = 26;

  public static final int markedText = 96;

  public static final int mediaTypeIndex = 165;

  public static final int mediaTypeNames = 150;

  public static final int minimizedVersion = 211;

  public static final int mobileSearchEntry = 136;

  public static final int moreAvailable = 72;

  public static final int moveable = 167;

  public static final int name = 77;

  public static final int negativeListener = 164;

  public static final int negativeTitle = 206;

  public static final int neutralListener = 42;

  public static final int neutralTitle = 134;

  public static final int newReservation = 106;

  public static final int nextResultAvailable = 56;

  public static final int note = 208;

  public static final int noteActionMode = 67;

  public static final int offline = 43;

  public static final int onBackClickListener = 219;

  public static final int onBarClickListener = 226;

  public static final int onContextMenuClickListener = 192;

  public static final int onCoverClickListener = 214;

  public static final int onNoteMenuClickListener = 141;

  public static final int onTapDetail = 75;

  public static final int operatingSystem = 133;

  public static final int optOut = 41;

  public static final int optOutVisible = 173;

  public static final int optionBottomSheetState = 119;

  public static final int optionsMenuEnabled = 25;

  public static final int paddingStart = 38;

  public static final int page = 81;

  public static final int pageCount = 109;

  public static final int pageLoadingFinished = 182;

  public static final int pageOverlay = 196;

  public static final int pagingAvailable = 203;

  public static final int pagingEnabled = 16;

  public static final int password = 12;

  public static final int pausePeriodLabels = 37;

  public static final int placeholder = 105;

  public static final int playing = 80;

  public static final int plusTitle = 225;

  public static final int position = 202;

  public static final int positiveEnabled = 154;

  public static final int positiveListener = 49;

  public static final int positiveTitle = 8;

  public static final int previousResultAvailable = 124;

  public static final int primaryActionIcon = 92;

  public static final int primaryActionTitle = 17;

  public static final int primaryButtonInfo = 15;

  public static final int primaryInfo = 180;

  public static final int privacyAccepted = 125;

  public static final int privacyAvailable = 145;

  public static final int privacyDetails = 222;

  public static final int privacyInfo = 205;

  public static final int privacyTapHandler = 146;

  public static final int progress = 59;

  public static final int progressCancelable = 63;

  public static final int queryString = 24;

  public static final int rating = 175;

  public static final int ratingAvailable = 98;

  public static final int readPreviewAvailable = 186;

  public static final int readPreviewDownloading = 178;

  public static final int readerVM = 110;

  public static final int ready = 218;

  /**
   * reservationEMail and reservationEmail differ only by case, so they are two separate properties
   * with IDs 47 and 22.
   */
  public static final int reloadable = 210;

  public static final int reservationEMail = 47;

  public static final int reservationEmail = 22;

  public static final int reservationPause = 18;

  public static final int reservationPauseDaysIndex = 10;

  public static final int reservationPauseLabel = 128;

  public static final int reservationPauseUntil = 123;

  public static final int result = 40;

  public static final int resultFinished = 99;

  public static final int searchText = 162;

  public static final int secondaryActionAvailable = 172;

  public static final int secondaryActionIcon = 183;

  public static final int secondaryActionTitle = 34;

  public static final int secondaryButtonInfo = 168;

  public static final int secondaryInfo = 52;

  public static final int section = 176;

  public static final int sections = 74;

  public static final int seekMax = 36;

  public static final int seekPosition = 89;

  public static final int seekstep = 23;

  public static final int selectLibraryListener = 126;

  public static final int selected = 187;

  public static final int selectedCount = 55;

  public static final int showFiltersListener = 216;

  public static final int showingNote = 66;

  public static final int showingOptions = 131;

  public static final int sliderChangedListener = 151;

  public static final int sliderCurrentPage = 174;

  public static final int sliderLastReadPage = 166;

  public static final int software = 129;

  public static final int sortOptions = 121;

  public static final int sortable = 114;

  public static final int startTrackingListener = 7;

  public static final int status = 149;

  public static final int stopTrackingListener = 161;

  public static final int streaming = 163;

  public static final int submitEnabled = 156;

  public static final int submitListener = 228;

  public static final int subtitle = 147;

  public static final int suggestions = 229;

  public static final int summary = 108;

  public static final int tab = 179;

  public static final int tablet = 135;

  public static final int tabs = 155;

  public static final int termsAccepted = 58;

  public static final int termsAvailable = 48;

  public static final int termsDetails = 57;

  public static final int termsInfo = 127;

  public static final int termsTapHandler = 201;

  public static final int text = 138;

  public static final int themeVM = 213;

  public static final int title = 93;

  public static final int topic = 200;

  public static final int totalResultCount = 19;

  public static final int trackAuthor = 68;

  public static final int trackIndex = 195;

  public static final int trackTitle = 158;

  public static final int trackViewModel = 61;

  public static final int tracks = 117;

  public static final int userId = 53;

  public static final int userName = 115;

  public static final int userNumber = 69;

  public static final int userPass = 51;

  public static final int viewModel = 78;

  public static final int visible = 190;

  public static final int webViewClient = 102;

  public static final int websiteUrl = 44;
}
