/*
 * Gathers the resource ids the reader code refers to, with one nested class per resource kind:
 * view ids, drawables, layouts, menus, strings, one style and animations. Each field holds the
 * same int as the R field of its name. R gets its numbers from aapt at build time, so they can
 * change between builds and are not values to save or persist. A resource removed or renamed in
 * res leaves its R field missing, and this class then fails to compile until the field here is
 * renamed or dropped. A new resource needs an entry here only for code that reads it through
 * ResourceIds.
 */
package de.lorbevex.ekz.onleihe.reader;

/**
 * The reader's resource ids by kind, as its code names them. Each constant is the id of the
 * resource of the same name in this package's R (generated from the app's res by aapt).
 */
public final class ResourceIds {

    /**
     * View ids from R.id; each field name must equal the id's name in res, or the R field it reads
     * does not exist.
     */
    public static final class IdRes {
        public static final int rmsdk__action_search_sv = R.id.rmsdk__action_search_sv;
        public static final int rmsdk__add_highlight = R.id.rmsdk__add_highlight;
        public static final int rmsdk__add_note = R.id.rmsdk__add_note;
        public static final int rmsdk__bookmarksListView = R.id.rmsdk__bookmarksListView;
        public static final int rmsdk__brightness_down = R.id.rmsdk__brightness_down;
        public static final int rmsdk__brightness_up = R.id.rmsdk__brightness_up;
        public static final int rmsdk__brightnessseek = R.id.rmsdk__brightnessseek;
        /**
         * These three view ids and the rmsdk__newicon_text_* drawables are different resource
         * types, but all are plain ints, so the compiler won't catch an IdRes value passed where a
         * DrawableRes value is expected.
         */
        public static final int rmsdk__btnNightTheme = R.id.rmsdk__btnNightTheme;
        public static final int rmsdk__btnOnleiheTheme = R.id.rmsdk__btnOnleiheTheme;
        public static final int rmsdk__btnSepiaTheme = R.id.rmsdk__btnSepiaTheme;
        public static final int rmsdk__delete_from_list = R.id.rmsdk__delete_from_list;
        public static final int rmsdk__delete_highlight = R.id.rmsdk__delete_highlight;
        public static final int rmsdk__drawer_layout = R.id.rmsdk__drawer_layout;
        public static final int rmsdk__edit_note = R.id.rmsdk__edit_note;
        public static final int rmsdk__exit_zoom = R.id.rmsdk__exit_zoom;
        public static final int rmsdk__font_down = R.id.rmsdk__font_down;
        public static final int rmsdk__font_up = R.id.rmsdk__font_up;
        public static final int rmsdk__font_view = R.id.rmsdk__font_view;
        public static final int rmsdk__fontpopup = R.id.rmsdk__fontpopup;
        public static final int rmsdk__fontsize = R.id.rmsdk__fontsize;
        public static final int rmsdk__fontsizeseek = R.id.rmsdk__fontsizeseek;
        public static final int rmsdk__layout_font_button = R.id.rmsdk__layout_font_button;
        public static final int rmsdk__lblContextText = R.id.rmsdk__lblContextText;
        public static final int rmsdk__lblHeaderText = R.id.rmsdk__lblHeaderText;
        public static final int rmsdk__lblNoteText = R.id.rmsdk__lblNoteText;
        public static final int rmsdk__logoNavigationDrawer = R.id.rmsdk__logoNavigationDrawer;
        public static final int rmsdk__lvNavigationDrawer = R.id.rmsdk__lvNavigationDrawer;
        public static final int rmsdk__margin1 = R.id.rmsdk__margin1;
        public static final int rmsdk__margin2 = R.id.rmsdk__margin2;
        public static final int rmsdk__margin3 = R.id.rmsdk__margin3;
        public static final int rmsdk__navigation_drawer = R.id.rmsdk__navigation_drawer;
        public static final int rmsdk__navigationbarlayout = R.id.rmsdk__navigationbarlayout;
        public static final int rmsdk__ndItemLogo = R.id.rmsdk__ndItemLogo;
        public static final int rmsdk__ndItemSeparator = R.id.rmsdk__ndItemSeparator;
        public static final int rmsdk__ndItemText = R.id.rmsdk__ndItemText;
        public static final int rmsdk__pagenumber = R.id.rmsdk__pagenumber;
        public static final int rmsdk__pbHeaderProgress = R.id.rmsdk__pbHeaderProgress;
        public static final int rmsdk__searchListView = R.id.rmsdk__searchListView;
        public static final int rmsdk__seekbar = R.id.rmsdk__seekbar;
        public static final int rmsdk__textViewPageNum = R.id.rmsdk__textViewPageNum;
        public static final int rmsdk__themechange = R.id.rmsdk__themechange;
        public static final int rmsdk__themepopup = R.id.rmsdk__themepopup;
        public static final int rmsdk__toolbar = R.id.rmsdk__toolbar;
        public static final int rmsdk__view_container = R.id.rmsdk__view_container;
        /**
         * search_src_text is the only view id here without the rmsdk__ prefix; it must keep that
         * exact name to match its R.id field.
         */
        public static final int search_src_text = R.id.search_src_text;
    }

    /**
     * Drawables from R.drawable, each named after its file under a res/drawable folder with the
     * extension dropped.
     */
    public static final class DrawableRes {
        public static final int rmsdk__config_logo = R.drawable.rmsdk__config_logo;
        public static final int rmsdk__ic_arrow_right = R.drawable.rmsdk__ic_arrow_right;
        public static final int rmsdk__ic_cross = R.drawable.rmsdk__ic_cross;
        public static final int rmsdk__ic_ebook = R.drawable.rmsdk__ic_ebook;
        public static final int rmsdk__ic_mark = R.drawable.rmsdk__ic_mark;
        public static final int rmsdk__ic_mark_navigation = R.drawable.rmsdk__ic_mark_navigation;
        public static final int rmsdk__ic_navigation = R.drawable.rmsdk__ic_navigation;
        public static final int rmsdk__ic_paper = R.drawable.rmsdk__ic_paper;
        public static final int rmsdk__ic_pencil = R.drawable.rmsdk__ic_pencil;
        /**
         * The newicon entries come in down/up pairs: three margin sizes (small, medium, large) and
         * three text themes (day, night, sepia), twelve drawables in all.
         */
        public static final int rmsdk__newicon_margin_large_down = R.drawable.rmsdk__newicon_margin_large_down;
        public static final int rmsdk__newicon_margin_large_up = R.drawable.rmsdk__newicon_margin_large_up;
        public static final int rmsdk__newicon_margin_medium_down = R.drawable.rmsdk__newicon_margin_medium_down;
        public static final int rmsdk__newicon_margin_medium_up = R.drawable.rmsdk__newicon_margin_medium_up;
        public static final int rmsdk__newicon_margin_small_down = R.drawable.rmsdk__newicon_margin_small_down;
        public static final int rmsdk__newicon_margin_small_up = R.drawable.rmsdk__newicon_margin_small_up;
        public static final int rmsdk__newicon_text_day_down = R.drawable.rmsdk__newicon_text_day_down;
        public static final int rmsdk__newicon_text_day_up = R.drawable.rmsdk__newicon_text_day_up;
        public static final int rmsdk__newicon_text_night_down = R.drawable.rmsdk__newicon_text_night_down;
        public static final int rmsdk__newicon_text_night_up = R.drawable.rmsdk__newicon_text_night_up;
        public static final int rmsdk__newicon_text_sepia_down = R.drawable.rmsdk__newicon_text_sepia_down;
        public static final int rmsdk__newicon_text_sepia_up = R.drawable.rmsdk__newicon_text_sepia_up;
        /**
         * text_selection_handle is the one drawable here without the rmsdk__ prefix.
         */
        public static final int text_selection_handle = R.drawable.text_selection_handle;
    }

    /**
     * Layouts from R.layout, eight in all; each name is a file name under res/layout without .xml.
     */
    public static final class LayoutRes {
        /**
         * rmsdk__activity_demain is spelled as its layout file is named; changing the spelling
         * here alone breaks compilation.
         */
        public static final int rmsdk__activity_demain = R.layout.rmsdk__activity_demain;
        public static final int rmsdk__fragment_bookmarks = R.layout.rmsdk__fragment_bookmarks;
        public static final int rmsdk__fragment_navigation_drawer = R.layout.rmsdk__fragment_navigation_drawer;
        public static final int rmsdk__layout_bookmark_list_cell = R.layout.rmsdk__layout_bookmark_list_cell;
        public static final int rmsdk__layout_navigationdrawer_item = R.layout.rmsdk__layout_navigationdrawer_item;
        public static final int rmsdk__layout_search_list_view = R.layout.rmsdk__layout_search_list_view;
        public static final int rmsdk__popup_font = R.layout.rmsdk__popup_font;
        public static final int rmsdk__popup_theme = R.layout.rmsdk__popup_theme;
    }

    /**
     * Menus from R.menu: three XML files under res/menu with these names.
     */
    public static final class MenuRes {
        public static final int rmsdk__bookmarks_highlights_list = R.menu.rmsdk__bookmarks_highlights_list;
        public static final int rmsdk__reader_view_cab_annotation = R.menu.rmsdk__reader_view_cab_annotation;
        public static final int rmsdk__search_view_menu = R.menu.rmsdk__search_view_menu;
    }

    /**
     * String ids from R.string. One id stands for every translation, because Android picks the
     * value for the device locale when the string is loaded, so nothing here changes per language.
     * The names mix upper-case keys with three lower-case ones (close_reader_question, no, yes),
     * and each field keeps its R name exactly.
     */
    public static final class StringResources {
        public static final int FULFILLMENT_GENERAL_ERROR = R.string.FULFILLMENT_GENERAL_ERROR;
        public static final int NAVIGATION_DRAWER_CLOSE = R.string.NAVIGATION_DRAWER_CLOSE;
        public static final int NAVIGATION_DRAWER_OPEN = R.string.NAVIGATION_DRAWER_OPEN;
        /**
         * SEARCH_RESULTS_FOUND and SEARCH_RESULT_FOUND are two distinct strings whose names differ
         * by one letter; both are ints, so swapping them still compiles but shows the other text.
         */
        public static final int SEARCH_RESULTS_FOUND = R.string.SEARCH_RESULTS_FOUND;
        public static final int SEARCH_RESULT_FOUND = R.string.SEARCH_RESULT_FOUND;
        public static final int SEARCH_STRING_TOO_SHORT = R.string.SEARCH_STRING_TOO_SHORT;
        public static final int STRING_ADD_HIGHLIGHT_ERROR = R.string.STRING_ADD_HIGHLIGHT_ERROR;
        public static final int STRING_ADD_NOTE_ERROR = R.string.STRING_ADD_NOTE_ERROR;
        public static final int STRING_AUTHOR_UNKNOWN = R.string.STRING_AUTHOR_UNKNOWN;
        public static final int STRING_BOOKMARKS = R.string.STRING_BOOKMARKS;
        public static final int STRING_CANCEL = R.string.STRING_CANCEL;
        public static final int STRING_CLOSE_READER = R.string.STRING_CLOSE_READER;
        public static final int STRING_CONTENTS = R.string.STRING_CONTENTS;
        public static final int STRING_COVER_PAGE = R.string.STRING_COVER_PAGE;
        public static final int STRING_GO_TO_PAGE = R.string.STRING_GO_TO_PAGE;
        public static final int STRING_HIGHLIGHTS = R.string.STRING_HIGHLIGHTS;
        public static final int STRING_NOTE_DIALOG_TITLE = R.string.STRING_NOTE_DIALOG_TITLE;
        public static final int STRING_NOTE_HINT = R.string.STRING_NOTE_HINT;
        public static final int STRING_NOTE_TEXT_PREFIX = R.string.STRING_NOTE_TEXT_PREFIX;
        public static final int STRING_OPEN_URL_ACCEPT = R.string.STRING_OPEN_URL_ACCEPT;
        public static final int STRING_OPEN_URL_MESSAGE = R.string.STRING_OPEN_URL_MESSAGE;
        public static final int STRING_OPEN_URL_REJECT = R.string.STRING_OPEN_URL_REJECT;
        public static final int STRING_PAGE = R.string.STRING_PAGE;
        public static final int STRING_PUBLISHER_UNKNOWN = R.string.STRING_PUBLISHER_UNKNOWN;
        public static final int STRING_SAVE = R.string.STRING_SAVE;
        public static final int STRING_SEARCH_NORESULT = R.string.STRING_SEARCH_NORESULT;
        public static final int close_reader_question = R.string.close_reader_question;
        public static final int no = R.string.no;
        public static final int yes = R.string.yes;
    }

    /**
     * The single style entry, from R.style, named as the style is declared in a values file.
     */
    public static final class StyleRes {
        public static final int RMSDKActionBarTitleTextStyle = R.style.RMSDKActionBarTitleTextStyle;
    }

    /**
     * The enter and exit animations from R.anim: files under res/anim with these names.
     */
    public static final class AnimRes {
        public static final int rmsdk__enter = R.anim.rmsdk__enter;
        public static final int rmsdk__exit = R.anim.rmsdk__exit;
    }
}
