/*
 * Collects the value types shared across this reader package: string constants, many enums and a
 * few plain data holders, all nested in one container class. Most enums pair each constant with an
 * explicit int returned by getNumVal, while the rest carry only their ordinal, so their numeric
 * identity is their declaration position. Three numbered enums hold single-bit values that combine
 * with bitwise OR into one int mask. The data classes expose public mutable fields and hold no
 * logic except the inclusive point test in BoxRect, so callers fill and read them directly.
 */
package de.lorbevex.ekz.onleihe.reader.rmsdk;

/**
 * Some nested classes below are static and some are not: ACSM_DATA, PageDecoration,
 * CurrentPagesInfo and MouseLocationInfo are inner classes, so creating one needs an enclosing
 * instance, as in types.new PageDecoration(), while RefWrapper, UserAuth and BoxRect can be built
 * with plain new.
 */
public class Types {

    /**
     * Mutable single-slot holder: a method given a RefWrapper can store a result in mValue, and
     * the caller reads it back after the call.
     */
    public static class RefWrapper<T> {

        /**
         * Public and non-final so a callee can overwrite it; it is null until assigned when the
         * no-argument constructor is used.
         */
        public T mValue;

        public RefWrapper(T value) {
            mValue = value;
        }

        /**
         * Leaves mValue at the default for its type, which for any reference type T is null, so
         * readers must allow for an unset slot.
         */
        public RefWrapper() {
        }
    }

    /**
     * Fixed identifier strings; callers compare or pass these exact values, so changing the text
     * changes every match against them.
     */
    public static final String DPID_PRIMARY = "primary";
    public static final String DPID_ACTIVESYNC = "activesync";
    public static final String DPID_GENERIC = "generic";
    public static final String DPID_SONY = "sony";
    public static final String URL_PREFIX = "file://";
    public static final String DEAUTH_FRAGMENT = "DeauthFragment";
    /**
     * Metadata keys named after Dublin Core elements, each with the DC. prefix kept as part of the
     * key string.
     */
    public static final String META_ID = "DC.identifier";
    public static final String META_TITLE = "DC.title";
    public static final String META_AUTHOR = "DC.creator";
    public static final String META_PUBLISHER = "DC.publisher";
    public static final String META_DATE = "DC.date";

    /**
     * Declares no methods, so any class can implement it without adding members.
     */
    public interface Unknown {

    }

    /**
     * Carries no explicit numbers, so its only int form is ordinal(); inserting or reordering
     * constants shifts every later value.
     */
    public enum CI_STATUS {

        CI_ERROR,
        CI_NOT_ENOUGH_BUFFER,
        CI_SCREEN_NOT_END,
        CI_SCREEN_END,
        CI_SCREEN_CROSS,
        CI_DOC_END
    }

    /**
     * Explicit values 0 and 1 equal the ordinals today, but getNumVal stays fixed even if the
     * constants are reordered.
     */
    public enum READER_TYPE {

        RMSDK(0),
        READIUM(1);
        private int mNumVal;

        private READER_TYPE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Each value is one bit, so flags combine into a mask: SF_MATCH_CASE plus SF_WRAP gives 0x01 |
     * 0x08 = 0x09, and a flag is present when mask & flag is non-zero.
     */
    public enum SEARCH_FLAGS {

        SF_MATCH_CASE(0x01),
        SF_BACK(0x02),
        SF_WHOLE_WOR(0x04),
        SF_WRAP(0x08),
        SF_IGNORE_ACCENTS(0x10);
        private int mNumVal;

        private SEARCH_FLAGS(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Ordinal-only like CI_STATUS; CDO_NOT_DEFINED is the last constant, ordinal 3.
     */
    public enum COPY_DUPLICATE_OPTION {

        CDO_SKIP,
        CDO_REPLACE,
        CDO_DUPLICATE,
        CDO_NOT_DEFINED
    }

    /**
     * Values 0 to 4 run in declaration order, so getNumVal and ordinal() agree for every constant.
     */
    public enum PAGING_MODE {

        PM_HARD_PAGES(0),
        PM_HARD_PAGES_2UP(1),
        PM_FLOW_PAGES(2),
        PM_SCROLL_PAGES(3),
        PM_SCROLL(4);
        private int mNumVal;

        private PAGING_MODE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * PPD_DEFAULT takes 0, so a zeroed int maps to the default direction rather than to LTR or
     * RTL.
     */
    public enum PAGE_DIRECTION {

        PPD_DEFAULT(0),
        PPD_LTR(1),
        PPD_RTL(2);
        private int mNumVal;

        private PAGE_DIRECTION(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Three states rather than two; UNKNOWN has ordinal 0, FALSE 1 and TRUE 2, so ordinal() is not
     * a Java true/false test.
     */
    public enum BOOL {

        UNKNOWN,
        FALSE,
        TRUE
    }

    /**
     * Two numbered fields, 0 and 1, following declaration order.
     */
    public enum RM_ACSM_FIELDS {

        RM_ACSM_TITLE(0),
        RM_ACSM_THUMBNAIL(1);
        private int mNumVal;

        private RM_ACSM_FIELDS(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * PNG_UNKNOWN holds 0, leaving the two known kinds at 1 and 2.
     */
    public enum PNG_TYPE {

        PNG_UNKNOWN(0),
        PNG_ACSM(1),
        PNG_BOOK(2);
        private int mNumVal;

        private PNG_TYPE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Single-bit flags like SEARCH_FLAGS: HF_EVENT | HF_FORCE = 0x01 | 0x04 = 0x05.
     */
    public enum HIT_TEST_FLAGS {

        HF_EVENT(0x01),
        HF_SELECT(0x02),
        HF_FORCE(0x04);
        private int mNumVal;

        private HIT_TEST_FLAGS(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * UNKNOWN sits between PDF and EPUB2 with value 2, so EPUB (0), EPUB2 (3) and EPUB3 (4) are
     * not contiguous; values are explicit, so appending a constant leaves existing numbers
     * unchanged.
     */
    public enum RECORD_TYPE {

        EPUB(0),
        PDF(1),
        UNKNOWN(2),
        EPUB2(3),
        EPUB3(4),
        ACSM(5);
        private int mNumVal;

        private RECORD_TYPE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * SUCCESS alone is 0 and every other code is 1 to 16, so a non-zero number means a non-success
     * result; this enum defines no int-to-constant lookup, so mapping a number back means scanning
     * values() and comparing getNumVal.
     */
    public enum RET_CODE {

        SUCCESS(0),
        FAILED(1),
        RECORD_EXISTS(2),
        RET_RECORD_PASSWORD_PROTECTED(3),
        RET_RECORD_HAS_FATAL_ERROR(4),
        RET_RECORD_HAS_ERROR(5),
        RET_RECORD_HAS_WARNING(6),
        RET_RECORD_CORE_USER_NOT_ACTIVATED(7),
        RET_RECORD_CORE_PASSHASH_NOT_FOUND(8),
        RET_RECORD_NO_INVALID_LICENSE(9),
        RET_RECORD_CORE_EXPIRED(10),
        RET_RECORD_CORE_WRONG_DEVICE(11),
        RET_RECORD_CORE_WRONG_DEVICE_TYPE(12),
        RET_RECORD_CORE_BAD_PRIVATE_LICENSE_KEY(13),
        RET_RECORD_CORE_NO_LOAN_TOKENS_FOUND(14),
        RET_RECORD_CORE_LOAN_NOT_ON_RECORD(15),
        RET_RECORD_CORE_INVALID_CLIENT_CERT(16);
        private int mNumVal;

        private RET_CODE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * DT_UNKNOWN is the highest value, 4, unlike enums here that put their unknown case at 0.
     */
    public enum DEV_TYPE {

        DT_STANDALONE(0),
        DT_PUBLIC(1),
        DT_TETHERD(2),
        DT_MOBILE(3),
        DT_UNKNOWN(4);
        private int mNumVal;

        private DEV_TYPE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * DS_SUCCESS is 4 and the error states take 0 to 3, so here a 0 is an error, the reverse of
     * RET_CODE.
     */
    public enum DEACTIVATION_STATE {

        DS_PASSWORD_ERROR(0),
        DS_RECORD_ERROR(1),
        DS_NETWORK_ERROR(2),
        DS_FAILED(3),
        DS_SUCCESS(4);
        private int mNumVal;

        private DEACTIVATION_STATE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Nineteen ordinal-only states; their ints come from declaration order, so new states belong
     * at the end if ordinals are used anywhere.
     */
    public enum ACTIVATION_STATE {

        AS_ANON_WARNING,
        AS_NO_USER_WARNING,
        AS_SHOW_PROGRESS,
        AS_USER_PASSWORD,
        AS_SHOW_ERRORS,
        AS_ANON_UPGRADE_CONFIRMATION,
        AS_SHOW_SUCCESS,
        AS_DONE,
        AS_FAILED,
        AS_USER_PASSWORD_CANCEL_CONFIRMATION,
        AS_ANON_USER_PASSWORD,
        AS_NEED_ACTIVATION,
        AS_ANON_ACTIVATE_CONFIRMATION,
        AS_OPEN_BOOK_USER_PASSWORD,
        AS_OPEN_BOOK_CANCEL_CONFIRMATION,
        AS_NEED_ACTIVATION_CANCEL_CONFIRMATION,
        AS_CHECK_LINK_ACCOUNTS,
        AS_SHOW_LINK_ACCOUNTS_PROGRESS,
        AS_ANON_USER_PASSWORD_CANCEL_CONFIRMATION
    }

    /**
     * Stores its number in a field named val instead of mNumVal, but getNumVal gives the same
     * contract as in the other numbered enums.
     */
    public enum ACTIVATION_WORKFLOWS {

        AW_ON_DEMAND(0),
        AW_OPEN_BOOK_NEED_ACTIVATION(1),
        AW_OPEN_BOOK_LINK_ALL_ACCOUNTS(2),
        AW_ANON_UPGRADE(3);
        private int val;

        private ACTIVATION_WORKFLOWS(int val) {
            this.val = val;
        }

        public int getNumVal() {
            return this.val;
        }
    }

    /**
     * Values 0 to 5 follow declaration order; the constant names are kept exactly as spelled.
     */
    public enum ACTIVATION_USER_ACTION {

        AUA_NEXT(0),
        AUA_CANCEL(1),
        AUA_USER_PASSWORD(2),
        AUA_USER_ANON(3),
        AUA_USER_ANON_CONFIMATION(4),
        AUA_GO_BACK(5);
        private int val;

        private ACTIVATION_USER_ACTION(int val) {
            this.val = val;
        }

        public int getNumVal() {
            return this.val;
        }
    }

    /**
     * S2D_FAIL is 0 and S2D_DONE is 1, so a zero here means failure.
     */
    public enum SYNCTODEVICE_STATE {

        S2D_FAIL(0),
        S2D_DONE(1);
        private int mNumVal;

        private SYNCTODEVICE_STATE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Only one constant exists, so every value of this type is FW_SYNCTODEVICE with number 0.
     */
    public enum SYNCTODEVICE_WORKFLOWS {

        FW_SYNCTODEVICE(0);
        private int mNumVal;

        private SYNCTODEVICE_WORKFLOWS(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Ten states numbered 0 to 9 in declaration order; FS_DONE (6) and FS_FAILED (7) are not the
     * highest numbers, since the download start and end states follow them.
     */
    public enum FULFILLMENT_STATE {

        FS_REQUEST_ACSM_DATA(0),
        FS_CHECK_ACTIVATION(1),
        FS_FULFILL_DONE(2),
        FS_REQUEST_PASSHASH(3),
        FS_SHOW_DOWNLOAD_PROGRESS(4),
        FS_SHOW_ERRORS(5),
        FS_DONE(6),
        FS_FAILED(7),
        FS_DOWNLOAD_START(8),
        FS_DOWNLOAD_END(9);
        private int val;

        private FULFILLMENT_STATE(int val) {
            this.val = val;
        }

        public int getNumVal() {
            return this.val;
        }
    }

    /**
     * Two workflows numbered 0 and 1.
     */
    public enum FULFILLMENT_WORKFLOWS {

        FW_FULFILLMENT(0),
        FW_RETURN_ITEM(1);
        private int val;

        private FULFILLMENT_WORKFLOWS(int val) {
            this.val = val;
        }

        public int getNumVal() {
            return this.val;
        }
    }

    /**
     * Two actions numbered 0 and 1, the same layout as the other NEXT/CANCEL enums here.
     */
    public enum FULFILLMENT_USER_ACTION {

        FUA_NEXT(0),
        FUA_CANCEL(1);
        private int val;

        private FULFILLMENT_USER_ACTION(int val) {
            this.val = val;
        }

        public int getNumVal() {
            return this.val;
        }
    }

    /**
     * Ordinal-only, so RIS_DONE is 0 and RIS_CHECK_ACTIVATION is 2.
     */
    public enum RETURNITEM_STATE {

        RIS_DONE,
        RIS_FAILED,
        RIS_CHECK_ACTIVATION
    }

    /**
     * Static plain holder of three public strings; each starts null and nothing checks them.
     */
    public static class UserAuth {

        public String username;
        public String password;
        public String authprovider;
    }

    /**
     * FT_NONE takes 0 and the two real kinds take 1 and 2.
     */
    public enum FULFILLMENT_TYPE {

        FT_NONE(0),
        FT_PURCHASED(1),
        FT_BORROWED(2);
        private int mNumVal;

        private FULFILLMENT_TYPE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * PH_ERROR is 0, so a zeroed code reads as an error, not as acceptance.
     */
    public enum PH_CODE {

        PH_ERROR(0),
        PH_NO_CHANGE(1),
        PH_ACCEPTED(2);
        private int mNumVal;

        private PH_CODE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Inner class, so it needs an enclosing Types instance; bufferSize is stored apart from buffer
     * and nothing here keeps it equal to buffer.length().
     */
    public class ACSM_DATA {

        public String buffer;
        public int bufferSize;
    }

    /**
     * Fifty-one message codes numbered 0 to 50 without gaps in declaration order; the number sits
     * in a public field numVal as well as behind getNumVal.
     */
    public enum MSG_TYPE {

        LIBRARY_LOADED(0),
        LIBRARY_ERROR(1),
        LIBRARY_RECORD_ADDED(2),
        LIBRARY_RECORD_REMOVED(3),
        LIBRARY_RECORD_CHANGED(4),
        LIBRARY_RECORD_THUMBNAIL_CHANGED(5),
        READER_REQUEST_REPAINT(6),
        READER_REPORT_INTERNAL_NAVIGATION(7),
        READER_REPORT_MOUSE_LOCATION_INFO(8),
        READER_REPORT_HIGHLIGHT_CHANGE(9),
        READER_NAVIGATE_TO_URL(10),
        DRM_PROCESSOR_WORKFLOW_ERROR(11),
        DRM_PROCESSOR_WORKFLOW_DONE(12),
        DRM_PROCESSOR_WORKFLOW_PROGRESS(13),
        DRM_PROCESSOR_REQUEST_PASSHASH(14),
        LIBRARY_TAG_ADDED(15),
        LIBRARY_TAG_REMOVED(16),
        LIBRARY_TAG_CHANGED(17),
        DEVICE_REPORT_ERROR(18),
        DEVICE_KEY_READY(19),
        DEVICE_ADDED(20),
        DEVICE_REMOVED(21),
        DEVICE_PARTITION_ADDED(22),
        DEVICE_PARTITION_REMOVED(23),
        CREATE_NEW_WEBVIEW(24),
        REMOVE_WEBVIEW(25),
        READER_REPORT_CURRENT_PAGES_INFO(26),
        READER_REPORT_CONTEXT_MENU(27),
        READER_SHOULD_ENABLE_HIGHLIGHT(28),
        READER_EXECUTE_HIGHLIGHT(29),
        READER_SHOULD_ENABLE_BOOKMARK_PAGE(30),
        READER_EXECUTE_BOOKMARK_PAGE(31),
        READER_SHOULD_ENABLE_COPY(32),
        READER_EXECUTE_COPY(33),
        READER_SHOULD_ENABLE_ADD_NOTE_TO_TEXT(34),
        READER_EXECUTE_ADD_NOTE_TO_TEXT(35),
        READER_SHOULD_ENABLE_OPEN_POPUP_NOTE(36),
        READER_EXECUTE_OPEN_POPUP_NOTE(37),
        READER_WEBVIEW_HIGHLIGHT_TITLE(38),
        READER_WEBVIEW_ADD_NOTE_TO_TEXT_TITLE(39),
        READER_WEBVIEW_OPEN_POPUP_NOTE_TITLE(40),
        READER_WEBVIEW_BOOKMARK_PAGE_TITLE(41),
        READER_WEBVIEW_COPY_TITLE(42),
        LIBSYNC_DWNLD_START(43),
        LIBSYNC_DWNLD_PROGRESS(44),
        LIBSYNC_LICWRITE_PROGRESS(45),
        LIBSYNC_DWNLD_ERROR(46),
        LIBSYNC_DWNLD_END(47),
        LIBSYNC_OBJECTION_TO_SAVE_BOOK(48),
        LIBSYNC_OBJECTION_TO_AUTO_DOWNLOAD_BOOK(49),
        RMSDK_WRAPPER_LOG(50);
        public int numVal;

        private MSG_TYPE(int lnumVal) {
            numVal = lnumVal;
        }

        /**
         * Marked final, unlike the other getters here; it returns the same numVal field that is
         * readable directly.
         */
        public final int getNumVal() {
            return numVal;
        }
    }

    /**
     * Ordinal-only states; CS_DONE, CS_SKIPPED and CS_CANCELLED follow the progress and error
     * states in declaration order.
     */
    public enum COPY_STATE {

        CS_PREPARE,
        CS_SHOW_FILE_DUPLICATION_OPTIONS,
        CS_SHOW_PROGRESS,
        CS_REPORT_ERROR,
        CS_DONE,
        CS_SKIPPED,
        CS_CANCELLED,
        CS_LIBRARY_PARTITION_REMOVED,
        CS_SHOW_DEVICE_AUTHORIZING_PROGRESS,
        CS_AUTHORIZING_DEVICE_DONE
    }

    public enum COPY_USER_ACTION {

        CUA_NEXT,
        CUA_CANCEL
    }

    /**
     * Ordinal-only error kinds, CE_COPY_NOT_ALLOWED first at 0; constant names are kept as
     * spelled.
     */
    public enum COPY_ERROR {

        CE_COPY_NOT_ALLOWED,
        CE_FAILED_TO_READ_SRC_FILE,
        CE_FAILED_TO_WRITE_DEST_FILE,
        CE_FAILED_TO_ADD_TARGET_LIBRARY,
        CE_FATAL_ERROR,
        CE_TARGET_PARTITION_REMOVED,
        CE_FAILED_TO_AUTHORIZE_TAGET_DEVICE
    }

    /**
     * Axis-aligned box given by its min and max corners; all four start at 0.0, so a fresh box
     * covers only the point (0, 0).
     */
    public static class BoxRect {

        public double xMin;
        public double yMin;
        public double xMax;
        public double yMax;

        /**
         * Bounds are inclusive: for a box from (0,0) to (10,10), the point (10, 5) is inside; if
         * xMin exceeds xMax no point passes, and a NaN coordinate always fails since every
         * comparison with NaN is false.
         */
        public boolean containsPoint(double x, double y) {
            return (x >= xMin && x <= xMax && y >= yMin && y <= yMax);
        }
    }

    /**
     * Inner class with public fields only; colors are held as ints and sizes as doubles, and all
     * start at zero.
     */
    public class PageDecoration {

        public int pageBackgroundColor;

        public int borderColorTL;

        public int borderColorBR;

        public double borderWidth;

        public int shadowColor;

        public double shadowOffset;

        public double shadowWidth;

        public double pageGap;
    }

    /**
     * Two ordinal-only dialog kinds, FULFILLMENT at 0 and BOOKOPEN at 1.
     */
    public enum PASSHASH_DIALOG_TYPE {

        FULFILLMENT,
        BOOKOPEN
    }

    /**
     * PT_UNKNOWN is last at 4, after the four named permissions numbered 0 to 3.
     */
    public enum PERMISSION_TYPE {

        PT_DISPLAY(0),
        PT_EXCERPT(1),
        PT_PRINT(2),
        PT_PLAY(3),
        PT_UNKNOWN(4);
        private int mNumVal;

        private PERMISSION_TYPE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Ordinal-only states; the ANONMOUS spelling is part of the constant name and must be matched
     * exactly.
     */
    public enum DEVICE_ACTIVATION_STATE {

        DAS_AUTHORIZE_DEVICE_CHOOSE_ACCOUNT,
        DAS_SHOW_DEVICE_AUTHORIZING_PROGRESS,
        DAS_SHOW_DEVICE_AUTHORIZING_ERROR,
        DAS_SHOW_DEVICE_AUTHORIZING_SUCCESS,
        DAS_DONE,
        DAS_FAILED,
        DAS_INPUT_USER_PASSWORD,
        DAS_SHOW_COMPUTER_AUTHORIZING_PROGRESS,
        DAS_SHOW_COMPUTER_AUTHORIZING_ERROR,
        DAS_COMPUTER_ANONMOUS_UPGRADE_CONFIRMATION,
        DAS_SHOW_COMPUTER_DEVICE_AUTHORIZING_SUCCESS
    }

    /**
     * Ordinal-only, three workflows numbered 0 to 2 by position.
     */
    public enum DEVICE_ACTIVATION_WORKFLOWS {

        DAW_AUTHORIZE_DEVICE,
        DAW_AUTHORIZE_COMPUTER_DEVICE,
        DAW_AUTHORIZE_COMPUTER_ANONYMOUS_DEVICE
    }

    public enum DEVICE_ACTIVATION_USER_ACTION {

        DAUA_NEXT,
        DAUA_CANCEL
    }

    /**
     * Inner class holding a paging snapshot; all counts start at 0 and all four navigation
     * booleans start false.
     */
    public class CurrentPagesInfo {

        public int totalSpineItemPageCount;
        public int firstVisiblePageIndex;
        public int visiblePageCount;
        public boolean canGoNext;
        public boolean canGoPrev;
        public boolean canGoLeft;
        public boolean canGoRight;
    }

    /**
     * Button bits sit in bits 0 to 2 and key bits in 8 to 10, so both groups share one mask:
     * MF_LEFT | MF_SHIFT = 1 | 256 = 257. MF_NULL is 0, so testing it with mask & flag is always
     * 0; an empty mask is checked by mask == 0 instead.
     */
    public enum ModifierFlags {

        MF_NULL(0),
        MF_LEFT(1),
        MF_RIGHT(1 << 1),
        MF_MIDDLE(1 << 2),
        MF_SHIFT(1 << 8),
        MF_CTRL(1 << 9),
        MF_ALT(1 << 10);
        private int mNumVal;

        private ModifierFlags(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Ordinal-only event kinds, MOUSE_MOVE first at 0.
     */
    public enum MouseEventType {

        MOUSE_MOVE,
        MOUSE_UP,
        MOUSE_DOWN,
        MOUSE_CLICK,
        MOUSE_ENTER,
        MOUSE_EXIT
    }

    /**
     * Ordinal order is LEFT, MIDDLE, RIGHT, which differs from the bit order in ModifierFlags,
     * where RIGHT (2) comes before MIDDLE (4).
     */
    public enum MouseButtonType {

        LEFT,
        MIDDLE,
        RIGHT
    }

    /**
     * Inner class whose fields use CursorType and HIGHLIGHT_TYPE from this same file; object
     * fields start null and highlightIndex starts at 0.
     */
    public class MouseLocationInfo {

        public CursorType pointerType;
        public String linkURL;
        public String tooltip;
        public int highlightIndex;
        public Types.HIGHLIGHT_TYPE highlightType;
    }

    /**
     * HT_NONE is 0, so a zeroed value means no highlight.
     */
    public enum HIGHLIGHT_TYPE {

        HT_NONE(0),
        HT_SELECTION(1),
        HT_ACTIVE(2),
        HT_ANNOTATION(3);
        private int mNumVal;

        private HIGHLIGHT_TYPE(int num) {
            mNumVal = num;
        }

        public int getNumVal() {
            return this.mNumVal;
        }
    }

    /**
     * Ordinal-only list of thirty-one cursor kinds, CT_NONE first at 0; inserting a constant
     * shifts every later ordinal.
     */
    public enum CursorType {

        CT_NONE,
        CT_AUTO,
        CT_CROSSHAIR,
        CT_DEFAULT,
        CT_POINTER,
        CT_MOVE,
        CT_E_RESIZE,
        CT_EW_RESIZE,
        CT_NE_RESIZE,
        CT_NESW_RESIZE,
        CT_NW_RESIZE,
        CT_NWSE_RESIZE,
        CT_N_RESIZE,
        CT_NS_RESIZE,
        CT_SE_RESIZE,
        CT_SW_RESIZE,
        CT_S_RESIZE,
        CT_W_RESIZE,
        CT_COL_RESIZE,
        CT_ROW_RESIZE,
        CT_TEXT,
        CT_VERTICAL_TEXT,
        CT_WAIT,
        CT_HELP,
        CT_PROGRESS,
        CT_CELL,
        CT_COPY,
        CT_ALIAS,
        CT_NO_DROP,
        CT_NOT_ALLOWED,
        CT_ALL_SCROLL
    }

    /**
     * Two ordinal-only units, NU_PIXEL at 0 and NU_POINT at 1.
     */
    public enum NaturalUnit {

        NU_PIXEL,
        NU_POINT
    }
}
