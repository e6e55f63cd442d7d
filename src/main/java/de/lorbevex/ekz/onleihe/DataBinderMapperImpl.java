/*
 * Turns a layout resource id plus an inflated root view into the matching ViewDataBinding object,
 * and answers the reverse and name lookups the Android data binding library asks of a mapper.
 * getDataBinder translates the resource id into a dense internal number through
 * INTERNAL_LAYOUT_ID_LOOKUP and reads the root view's tag. It then hands off by range to one of
 * three switch methods, where the tag string picks the binding class to construct. getLayoutId
 * maps a tag back to its resource id through LayoutKeys, and convertBrIdToString maps a numeric
 * bindable-property id to its name through BrKeys. All three tables are static, filled once in
 * static initializers and only read afterwards in this class.
 */
package de.lorbevex.ekz.onleihe;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.binding2.AudioPlayerActivityBinding;
import de.lorbevex.ekz.onleihe.binding2.AudioPlayerControllerBinding;
import de.lorbevex.ekz.onleihe.binding2.ContentToolbarBinding;
import de.lorbevex.ekz.onleihe.binding2.EditReservationBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.ReservationBinding;
import de.lorbevex.ekz.onleihe.binding2.LoginFragmentBinding;
import de.lorbevex.ekz.onleihe.binding2.PrivacyAgreementDialogBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.ReservationEditBinding;
import de.lorbevex.ekz.onleihe.binding2.MediaTrackItemBinding;
import de.lorbevex.ekz.onleihe.binding2.PlaceholderListBinding;
import de.lorbevex.ekz.onleihe.binding2.DetailTabsBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentDetailsBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentInfoBinding;
import de.lorbevex.ekz.onleihe.binding2.FrameBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentHeadBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentDescriptionBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentLinearBinding;
import de.lorbevex.ekz.onleihe.binding2.FacetsDialogBinding;
import de.lorbevex.ekz.onleihe.binding2.FacetsFragmentBinding;
import de.lorbevex.ekz.onleihe.binding2.PagerBinding;
import de.lorbevex.ekz.onleihe.binding2.InfoScrollBinding;
import de.lorbevex.ekz.onleihe.binding2.RecyclerListBinding;
import de.lorbevex.ekz.onleihe.binding2.SwipeRefreshListBinding;
import de.lorbevex.ekz.onleihe.binding2.ItemDetailBinding;
import de.lorbevex.ekz.onleihe.binding2.OnboardingBinding;
import de.lorbevex.ekz.onleihe.binding2.OnboardingPage1Binding;
import de.lorbevex.ekz.onleihe.binding2.OnboardingPage2Binding;
import de.lorbevex.ekz.onleihe.binding2.OnboardingPage3Binding;
import de.lorbevex.ekz.onleihe.binding2.AdobeIdBinding;
import de.lorbevex.ekz.onleihe.binding2.PrivacyBinding;
import de.lorbevex.ekz.onleihe.binding2.ResultListBinding;
import de.lorbevex.ekz.onleihe.binding2.PagingBinding;
import de.lorbevex.ekz.onleihe.binding2.ToolbarListBinding;
import de.lorbevex.ekz.onleihe.binding2.CoordinatorListBinding;
import de.lorbevex.ekz.onleihe.binding2.TextInputsBinding;
import de.lorbevex.ekz.onleihe.binding2.ReaderHeaderBinding;
import de.lorbevex.ekz.onleihe.binding2.ListHeaderBinding;
import de.lorbevex.ekz.onleihe.binding2.SearchFieldBinding2;
import de.lorbevex.ekz.onleihe.binding2.ContentListBinding;
import de.lorbevex.ekz.onleihe.binding2.ReaderOverviewBinding;
import de.lorbevex.ekz.onleihe.binding2.SearchResultsBinding;
import de.lorbevex.ekz.onleihe.binding2.ReaderSettingsBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentInfoTextBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentDetailsBinding2;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemBottomBarBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemBinding2;
import de.lorbevex.ekz.onleihe.binding2.ProgressSubtitleBinding;
import de.lorbevex.ekz.onleihe.binding2.ReaderSliderBinding;
import de.lorbevex.ekz.onleihe.binding2.BoundsSettingsBinding;
import de.lorbevex.ekz.onleihe.binding2.ColorSettingsBinding;
import de.lorbevex.ekz.onleihe.binding2.FontSettingsBinding;
import de.lorbevex.ekz.onleihe.binding2.LoginBinding;
import de.lorbevex.ekz.onleihe.binding2.PlayerControlsBinding;
import de.lorbevex.ekz.onleihe.binding2.ButtonBarBinding;
import de.lorbevex.ekz.onleihe.binding2.HomeBinding;
import de.lorbevex.ekz.onleihe.binding2.ItemButtonsBinding;
import de.lorbevex.ekz.onleihe.binding2.CheckableItemBinding;
import de.lorbevex.ekz.onleihe.binding2.ClickableListBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.SuggestionItemBinding;
import de.lorbevex.ekz.onleihe.binding2.BrowseSectionBinding2;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemBinding3;
import de.lorbevex.ekz.onleihe.binding2.MoreButtonsBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemPlaceholderBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemBinding4;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemContentBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemBinding5;
import de.lorbevex.ekz.onleihe.binding2.FacetEntryBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.FacetGroupDefaultBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.SwitchItemBinding;
import de.lorbevex.ekz.onleihe.binding2.FilterBarButtonBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.FilterBarItemBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.HeaderItemBinding;
import de.lorbevex.ekz.onleihe.binding2.SelectableTextBinding;
import de.lorbevex.ekz.onleihe.binding2.ListItemMyAccountAccountBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.AccountAddBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.AdobeIdBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.AdobeIdUnsupportedBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.MyAccountLibraryBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.MyAccountPlaceholderBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.MyAccountSectionHeaderBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.AccountStatisticsBinding;
import de.lorbevex.ekz.onleihe.binding2.BottomBarBinding;
import de.lorbevex.ekz.onleihe.binding2.CustomFontTextBinding;
import de.lorbevex.ekz.onleihe.binding2.SectionHeaderBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemBinding6;
import de.lorbevex.ekz.onleihe.binding2.PlaceholderCardBinding;
import de.lorbevex.ekz.onleihe.binding2.AddMoreBinding;
import de.lorbevex.ekz.onleihe.binding2.SearchHistoryHeaderContentBinding;
import de.lorbevex.ekz.onleihe.binding2.SearchHistoryItemContentBinding;
import de.lorbevex.ekz.onleihe.binding2.SearchSuggestionGroupBinding;
import de.lorbevex.ekz.onleihe.binding2.SeparatorCheckedBinding;
import de.lorbevex.ekz.onleihe.binding2.ListItemTeaReaderBookmarkBinding;
import de.lorbevex.ekz.onleihe.binding2.ListItemTeaReaderChapterBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.TeaNoteItemBinding;
import de.lorbevex.ekz.onleihe.binding2.TeaChapterItemBinding;
import de.lorbevex.ekz.onleihe.binding2.ReaderToolbarBinding;
import de.lorbevex.ekz.onleihe.binding2.TrackBinding;
import de.lorbevex.ekz.onleihe.binding2.TitleBinding;
import de.lorbevex.ekz.onleihe.binding2.BookmarkBinding;
import de.lorbevex.ekz.onleihe.binding2.NoteBinding;
import de.lorbevex.ekz.onleihe.binding2.SearchBinding;
import de.lorbevex.ekz.onleihe.binding2.DrawerBinding;
import de.lorbevex.ekz.onleihe.binding2.ViewPagerBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.DrawerTabBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.TabLayoutBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.EntryItemBindingImpl;
import de.lorbevex.ekz.onleihe.binding2.MainScreenBinding;
import de.lorbevex.ekz.onleihe.binding2.BottomBarBinding2;
import de.lorbevex.ekz.onleihe.binding2.ReaderTabsBinding;
import de.lorbevex.ekz.onleihe.binding2.AdobeRegistrationBinding;
import de.lorbevex.ekz.onleihe.binding2.ContactFormBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends the library's DataBinderMapper and keeps no instance fields: every method reads the
 * static tables below, so any number of instances behave the same and share one copy of each
 * table.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Maps an R.layout resource id to an internal number from 1 to 107, one per layout that has
   * bindings. Resource ids are large, scattered ints, while the internal numbers are dense and
   * ordered, so getDataBinder can split them into blocks of 50 and switch on them.
   * SparseIntArray.get returns 0 for a missing key, which is why numbering starts at 1: 0 is kept
   * to mean that this class does not handle the layout. The capacity of 107 equals the number of
   * entries put below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(107);

  static {
    // The numbers run in alphabetical order of the layout names: activity_ first, then dialog_,
    // fragment_, include_, layout_, list_item_, list_section_, with the rmsdk__ layout last.
    // Inserting a layout in the middle would shift every later number, and each shifted number
    // would then have to move to the matching case label, possibly in a different switch method.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audio_player, 1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_browse, 2);
    // activity_document_details has three folder variants but only one resource id and so only one
    // internal number, 3. The variant is told apart later by the root view's tag, not by this
    // table.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_document_details, 3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_drawer, 4);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_fragment, 5);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_image_zoom, 6);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_search_result, 7);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_search_suggestion, 8);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tea_reader, 9);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_adobeid, 10);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_contact_form, 11);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_edit_reservation_email, 12);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_libraries, 13);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_login, 14);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_privacy_agreement, 15);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_reservation, 16);
    // fragment_ layouts start at 17 and run to 48, all of them inside the first block of 50 and so
    // handled by internalGetViewDataBinding0.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_player, 17);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_browse, 18);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_document_details, 19);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_document_details_info, 20);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_document_details_loading, 21);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_document_details_overview, 22);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_document_image, 23);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_facet_group, 24);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_facets_root, 25);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_fixed_tabs, 26);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_info, 27);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_my_account_overview, 28);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_my_account_statistics, 29);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_news, 30);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding, 31);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding_p1, 32);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding_p2, 33);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding_p3, 34);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding_p4, 35);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_privacy, 36);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_result_list, 37);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search_result, 38);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search_suggestion, 39);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_sleeptimer, 40);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tea_authentication, 41);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tea_reader_bookmark_list, 42);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tea_reader_chapter_list, 43);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tea_reader_note, 44);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tea_reader_note_list, 45);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tea_reader_overview, 46);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tea_reader_search, 47);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tea_reader_settings, 48);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_document_details_head, 49);
    // 50 is the last number served by internalGetViewDataBinding0, since (50 - 1) / 50 = 0. The
    // next entry, 51, gives (51 - 1) / 50 = 1 and moves to internalGetViewDataBinding1.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_document_details_info_section, 50);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_document_details_info_status, 51);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_document_item_bottom_bar, 52);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_document_item_head, 53);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_document_preview_loading, 54);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_reader_overview_slider, 55);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_reader_settings_border, 56);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_reader_settings_color, 57);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_reader_settings_fontsize, 58);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_adobe_registration_fields, 59);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_audio_playercontroller, 60);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_dialog_buttons, 61);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_drawer, 62);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_placeholder, 63);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_privacy_and_terms_section, 64);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_result_list_filter_bar, 65);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_search_suggestion_item, 66);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_browse_section, 67);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_browse_section_item, 68);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_browse_section_item_more, 69);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_browse_section_item_placeholder, 70);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_document_item_content, 71);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_document_item_phone, 72);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_document_item_tablet, 73);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_facet_entry, 74);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_facet_group_default, 75);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_facet_group_switch, 76);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_filter_bar_button, 77);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_filter_bar_item, 78);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_library, 79);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_media_type, 80);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_account_account, 81);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_account_add, 82);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_account_adobe_id, 83);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_account_adobe_id_unsupported, 84);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_account_library, 85);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_account_placeholder, 86);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_account_section_header, 87);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_account_statistics, 88);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_navigation, 89);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_navigation_sub_item, 90);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_placeholder_content, 91);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_placeholder_tablet, 92);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_result_list_add_more, 93);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_search_suggestion_history_header, 94);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_search_suggestion_history_item, 95);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_search_suggestion_section, 96);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_sleeptimer, 97);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_tea_reader_bookmark, 98);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_tea_reader_chapter, 99);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_tea_reader_note, 100);
    // 101 opens the third block: (101 - 1) / 50 = 2, so list_item_tea_reader_search and every
    // layout after it is resolved by internalGetViewDataBinding2. Number 100, just above, still
    // gives 99 / 50 = 1.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_tea_reader_search, 101);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_track, 102);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_section_library, 103);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_section_tea_reader_bookmark, 104);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_section_tea_reader_note, 105);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_section_tea_reader_search, 106);
    // 107 is the highest internal number, and (107 - 1) / 50 = 2, so the third block holds only
    // seven layouts, 101 to 107. A layout numbered 151 or above would give bucket 3, which the
    // switch in getDataBinder has no case for.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.rmsdk__activity_demain, 107);
  }

  /**
   * Resolves internal numbers 1 to 50. Within a case the tag must equal one of the listed strings
   * exactly. Putting the literal on the left of equals means a tag that is not a String just fails
   * the comparison, with no ClassCastException, and reaches the IllegalArgumentException with its
   * own toString in the message. A number outside 1 to 50 matches no case and gets null.
   */
  private ViewDataBinding internalGetViewDataBinding0(DataBindingComponent component, View view,
      int internalId, Object tag) {
    switch(internalId) {
      case  1 : {
        // A tag is the layout folder, a slash, the file name and the ending _0. The same file name
        // placed in a qualified folder therefore carries a different tag. Here the plain file and
        // the layout-land file of activity_audio_player share resource id and internal number 1,
        // yet they build two different binding classes.
        if ("layout/activity_audio_player_0".equals(tag)) {
          return new AudioPlayerActivityBinding(component, view);
        }
        // Tested only after the plain-folder tag has failed. Under a landscape configuration
        // Android inflates the layout-land file, whose root carries this tag, and the result is
        // AudioPlayerControllerBinding instead of AudioPlayerActivityBinding. Both come back typed
        // as ViewDataBinding, so a caller that casts the result must allow for either class.
        if ("layout-land/activity_audio_player_0".equals(tag)) {
          return new AudioPlayerControllerBinding(component, view);
        }
        // Reached when the number says activity_audio_player but the tag matches neither variant,
        // for example a view inflated from another layout and passed with this layout's id. The
        // message names the expected layout and echoes the received tag, so the mismatch is
        // visible in the stack trace.
        throw new IllegalArgumentException("The tag for activity_audio_player is invalid. Received: " + tag);
      }
      case  2 : {
        if ("layout/activity_browse_0".equals(tag)) {
          return new ContentToolbarBinding(component, view);
        }
        // Mismatch example: a view inflated from activity_drawer but passed with the id of
        // activity_browse gives internal number 2 and tag layout/activity_drawer_0. That fails the
        // test above and ends here rather than building the wrong class.
        throw new IllegalArgumentException("The tag for activity_browse is invalid. Received: " + tag);
      }
      // Three variants of activity_document_details: the default folder, layout-sw600dp-port and
      // layout-sw600dp-land. Because each test is an exact string equality, the order of the three
      // ifs does not change which one wins. A tag such as
      // layout-sw600dp/activity_document_details_0, with no orientation part, matches none of them
      // and throws.
      case  3 : {
        if ("layout/activity_document_details_0".equals(tag)) {
          return new BottomBarBinding(component, view);
        }
        if ("layout-sw600dp-port/activity_document_details_0".equals(tag)) {
          return new ViewPagerBindingImpl(component, view);
        }
        if ("layout-sw600dp-land/activity_document_details_0".equals(tag)) {
          return new ReaderToolbarBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_document_details is invalid. Received: " + tag);
      }
      // From here through case 18 each layout has a single folder variant, so exactly one tag
      // string is accepted and anything else throws.
      case  4 : {
        if ("layout/activity_drawer_0".equals(tag)) {
          return new DrawerTabBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_drawer is invalid. Received: " + tag);
      }
      case  5 : {
        if ("layout/activity_fragment_0".equals(tag)) {
          return new TabLayoutBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_fragment is invalid. Received: " + tag);
      }
      case  6 : {
        if ("layout/activity_image_zoom_0".equals(tag)) {
          return new EntryItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_image_zoom is invalid. Received: " + tag);
      }
      case  7 : {
        if ("layout/activity_search_result_0".equals(tag)) {
          return new MainScreenBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_search_result is invalid. Received: " + tag);
      }
      case  8 : {
        if ("layout/activity_search_suggestion_0".equals(tag)) {
          return new BottomBarBinding2(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_search_suggestion is invalid. Received: " + tag);
      }
      case  9 : {
        if ("layout/activity_tea_reader_0".equals(tag)) {
          return new ReaderTabsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_tea_reader is invalid. Received: " + tag);
      }
      case  10 : {
        if ("layout/dialog_adobeid_0".equals(tag)) {
          return new AdobeRegistrationBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_adobeid is invalid. Received: " + tag);
      }
      case  11 : {
        if ("layout/dialog_contact_form_0".equals(tag)) {
          return new ContactFormBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_contact_form is invalid. Received: " + tag);
      }
      case  12 : {
        if ("layout/dialog_edit_reservation_email_0".equals(tag)) {
          return new EditReservationBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_edit_reservation_email is invalid. Received: " + tag);
      }
      case  13 : {
        if ("layout/dialog_libraries_0".equals(tag)) {
          return new ReservationBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_libraries is invalid. Received: " + tag);
      }
      case  14 : {
        if ("layout/dialog_login_0".equals(tag)) {
          return new LoginFragmentBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_login is invalid. Received: " + tag);
      }
      case  15 : {
        if ("layout/dialog_privacy_agreement_0".equals(tag)) {
          return new PrivacyAgreementDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_privacy_agreement is invalid. Received: " + tag);
      }
      case  16 : {
        if ("layout/dialog_reservation_0".equals(tag)) {
          return new ReservationEditBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_reservation is invalid. Received: " + tag);
      }
      case  17 : {
        if ("layout/fragment_audio_player_0".equals(tag)) {
          return new MediaTrackItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_audio_player is invalid. Received: " + tag);
      }
      case  18 : {
        if ("layout/fragment_browse_0".equals(tag)) {
          return new PlaceholderListBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_browse is invalid. Received: " + tag);
      }
      // fragment_document_details has a plain variant and a layout-sw600dp variant, producing
      // DetailTabsBinding or DocumentDetailsBinding. Android applies the sw600dp folder on screens
      // whose smallest width is at least 600dp, so the class returned for the same resource id
      // depends on the device, not on the caller.
      case  19 : {
        if ("layout/fragment_document_details_0".equals(tag)) {
          return new DetailTabsBinding(component, view);
        }
        if ("layout-sw600dp/fragment_document_details_0".equals(tag)) {
          return new DocumentDetailsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_document_details is invalid. Received: " + tag);
      }
      case  20 : {
        if ("layout/fragment_document_details_info_0".equals(tag)) {
          return new DocumentInfoBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_document_details_info is invalid. Received: " + tag);
      }
      case  21 : {
        if ("layout/fragment_document_details_loading_0".equals(tag)) {
          return new FrameBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_document_details_loading is invalid. Received: " + tag);
      }
      // Here the sw600dp tag is tested before the plain one, the reverse of case 19. With exact
      // equality the order makes no difference: the wide-screen tag gives
      // DocumentDescriptionBinding and the plain tag gives DocumentHeadBinding.
      case  22 : {
        if ("layout-sw600dp/fragment_document_details_overview_0".equals(tag)) {
          return new DocumentDescriptionBinding(component, view);
        }
        if ("layout/fragment_document_details_overview_0".equals(tag)) {
          return new DocumentHeadBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_document_details_overview is invalid. Received: " + tag);
      }
      case  23 : {
        if ("layout/fragment_document_image_0".equals(tag)) {
          return new DocumentLinearBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_document_image is invalid. Received: " + tag);
      }
      case  24 : {
        if ("layout/fragment_facet_group_0".equals(tag)) {
          return new FacetsDialogBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_facet_group is invalid. Received: " + tag);
      }
      case  25 : {
        if ("layout/fragment_facets_root_0".equals(tag)) {
          return new FacetsFragmentBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_facets_root is invalid. Received: " + tag);
      }
      case  26 : {
        if ("layout/fragment_fixed_tabs_0".equals(tag)) {
          return new PagerBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_fixed_tabs is invalid. Received: " + tag);
      }
      case  27 : {
        if ("layout/fragment_info_0".equals(tag)) {
          return new InfoScrollBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_info is invalid. Received: " + tag);
      }
      case  28 : {
        if ("layout/fragment_my_account_overview_0".equals(tag)) {
          return new RecyclerListBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_my_account_overview is invalid. Received: " + tag);
      }
      case  29 : {
        if ("layout/fragment_my_account_statistics_0".equals(tag)) {
          return new SwipeRefreshListBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_my_account_statistics is invalid. Received: " + tag);
      }
      case  30 : {
        if ("layout/fragment_news_0".equals(tag)) {
          return new ItemDetailBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_news is invalid. Received: " + tag);
      }
      // Cases 31 to 35 cover fragment_onboarding and its pages p1 to p4, one internal number each
      // and a single accepted tag each.
      case  31 : {
        if ("layout/fragment_onboarding_0".equals(tag)) {
          return new OnboardingBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_onboarding is invalid. Received: " + tag);
      }
      case  32 : {
        if ("layout/fragment_onboarding_p1_0".equals(tag)) {
          return new OnboardingPage1Binding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_onboarding_p1 is invalid. Received: " + tag);
      }
      case  33 : {
        if ("layout/fragment_onboarding_p2_0".equals(tag)) {
          return new OnboardingPage2Binding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_onboarding_p2 is invalid. Received: " + tag);
      }
      case  34 : {
        if ("layout/fragment_onboarding_p3_0".equals(tag)) {
          return new OnboardingPage3Binding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_onboarding_p3 is invalid. Received: " + tag);
      }
      case  35 : {
        if ("layout/fragment_onboarding_p4_0".equals(tag)) {
          return new AdobeIdBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_onboarding_p4 is invalid. Received: " + tag);
      }
      case  36 : {
        if ("layout/fragment_privacy_0".equals(tag)) {
          return new PrivacyBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_privacy is invalid. Received: " + tag);
      }
      case  37 : {
        if ("layout/fragment_result_list_0".equals(tag)) {
          return new ResultListBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_result_list is invalid. Received: " + tag);
      }
      case  38 : {
        if ("layout/fragment_search_result_0".equals(tag)) {
          return new PagingBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_search_result is invalid. Received: " + tag);
      }
      case  39 : {
        if ("layout/fragment_search_suggestion_0".equals(tag)) {
          return new ToolbarListBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_search_suggestion is invalid. Received: " + tag);
      }
      case  40 : {
        if ("layout/fragment_sleeptimer_0".equals(tag)) {
          return new CoordinatorListBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_sleeptimer is invalid. Received: " + tag);
      }
      case  41 : {
        if ("layout/fragment_tea_authentication_0".equals(tag)) {
          return new TextInputsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_tea_authentication is invalid. Received: " + tag);
      }
      case  42 : {
        if ("layout/fragment_tea_reader_bookmark_list_0".equals(tag)) {
          return new ReaderHeaderBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_tea_reader_bookmark_list is invalid. Received: " + tag);
      }
      case  43 : {
        if ("layout/fragment_tea_reader_chapter_list_0".equals(tag)) {
          return new ListHeaderBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_tea_reader_chapter_list is invalid. Received: " + tag);
      }
      case  44 : {
        if ("layout/fragment_tea_reader_note_0".equals(tag)) {
          return new SearchFieldBinding2(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_tea_reader_note is invalid. Received: " + tag);
      }
      case  45 : {
        if ("layout/fragment_tea_reader_note_list_0".equals(tag)) {
          return new ContentListBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_tea_reader_note_list is invalid. Received: " + tag);
      }
      case  46 : {
        if ("layout/fragment_tea_reader_overview_0".equals(tag)) {
          return new ReaderOverviewBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_tea_reader_overview is invalid. Received: " + tag);
      }
      case  47 : {
        if ("layout/fragment_tea_reader_search_0".equals(tag)) {
          return new SearchResultsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_tea_reader_search is invalid. Received: " + tag);
      }
      case  48 : {
        if ("layout/fragment_tea_reader_settings_0".equals(tag)) {
          return new ReaderSettingsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_tea_reader_settings is invalid. Received: " + tag);
      }
      // Cases 49 and 50 close this block. include_document_details_info_status, the next layout
      // alphabetically, has number 51 and continues in internalGetViewDataBinding1.
      case  49 : {
        if ("layout/include_document_details_head_0".equals(tag)) {
          return new DocumentItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for include_document_details_head is invalid. Received: " + tag);
      }
      case  50 : {
        if ("layout/include_document_details_info_section_0".equals(tag)) {
          return new DocumentInfoTextBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for include_document_details_info_section is invalid. Received: " + tag);
      }
    }
    // Reached only by a number that has no case above. getDataBinder routes only 1 to 50 here and
    // all fifty have a case, so through that path every call either returns a binding or throws.
    return null;
  }

  /**
   * Resolves internal numbers 51 to 100 under the same exact-tag rule as the first block. Every
   * layout in this block has only a default-folder variant, so each case accepts a single tag.
   */
  private ViewDataBinding internalGetViewDataBinding1(DataBindingComponent component, View view,
      int internalId, Object tag) {
    switch(internalId) {
      // The case labels are the internal numbers themselves, not offsets inside the block: 51
      // arrives here because getDataBinder computed (51 - 1) / 50 = 1, and the label stays 51.
      case  51 : {
        if ("layout/include_document_details_info_status_0".equals(tag)) {
          return new DocumentDetailsBinding2(component, view);
        }
        throw new IllegalArgumentException("The tag for include_document_details_info_status is invalid. Received: " + tag);
      }
      case  52 : {
        if ("layout/include_document_item_bottom_bar_0".equals(tag)) {
          return new DocumentItemBottomBarBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for include_document_item_bottom_bar is invalid. Received: " + tag);
      }
      case  53 : {
        if ("layout/include_document_item_head_0".equals(tag)) {
          return new DocumentItemBinding2(component, view);
        }
        throw new IllegalArgumentException("The tag for include_document_item_head is invalid. Received: " + tag);
      }
      case  54 : {
        if ("layout/include_document_preview_loading_0".equals(tag)) {
          return new ProgressSubtitleBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for include_document_preview_loading is invalid. Received: " + tag);
      }
      case  55 : {
        if ("layout/include_reader_overview_slider_0".equals(tag)) {
          return new ReaderSliderBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for include_reader_overview_slider is invalid. Received: " + tag);
      }
      case  56 : {
        if ("layout/include_reader_settings_border_0".equals(tag)) {
          return new BoundsSettingsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for include_reader_settings_border is invalid. Received: " + tag);
      }
      case  57 : {
        if ("layout/include_reader_settings_color_0".equals(tag)) {
          return new ColorSettingsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for include_reader_settings_color is invalid. Received: " + tag);
      }
      case  58 : {
        if ("layout/include_reader_settings_fontsize_0".equals(tag)) {
          return new FontSettingsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for include_reader_settings_fontsize is invalid. Received: " + tag);
      }
      case  59 : {
        if ("layout/layout_adobe_registration_fields_0".equals(tag)) {
          return new LoginBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_adobe_registration_fields is invalid. Received: " + tag);
      }
      case  60 : {
        if ("layout/layout_audio_playercontroller_0".equals(tag)) {
          return new PlayerControlsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_audio_playercontroller is invalid. Received: " + tag);
      }
      case  61 : {
        if ("layout/layout_dialog_buttons_0".equals(tag)) {
          return new ButtonBarBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_dialog_buttons is invalid. Received: " + tag);
      }
      // layout_drawer (62) and activity_drawer (4) are separate layouts with separate numbers in
      // different blocks. Their tags differ in the file name, so neither can be built through the
      // other's case.
      case  62 : {
        if ("layout/layout_drawer_0".equals(tag)) {
          return new HomeBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_drawer is invalid. Received: " + tag);
      }
      case  63 : {
        if ("layout/layout_placeholder_0".equals(tag)) {
          return new ItemButtonsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_placeholder is invalid. Received: " + tag);
      }
      case  64 : {
        if ("layout/layout_privacy_and_terms_section_0".equals(tag)) {
          return new CheckableItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_privacy_and_terms_section is invalid. Received: " + tag);
      }
      case  65 : {
        if ("layout/layout_result_list_filter_bar_0".equals(tag)) {
          return new ClickableListBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_result_list_filter_bar is invalid. Received: " + tag);
      }
      case  66 : {
        if ("layout/layout_search_suggestion_item_0".equals(tag)) {
          return new SuggestionItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_search_suggestion_item is invalid. Received: " + tag);
      }
      case  67 : {
        if ("layout/list_item_browse_section_0".equals(tag)) {
          return new BrowseSectionBinding2(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_browse_section is invalid. Received: " + tag);
      }
      case  68 : {
        if ("layout/list_item_browse_section_item_0".equals(tag)) {
          return new DocumentItemBinding3(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_browse_section_item is invalid. Received: " + tag);
      }
      case  69 : {
        if ("layout/list_item_browse_section_item_more_0".equals(tag)) {
          return new MoreButtonsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_browse_section_item_more is invalid. Received: " + tag);
      }
      case  70 : {
        if ("layout/list_item_browse_section_item_placeholder_0".equals(tag)) {
          return new DocumentItemPlaceholderBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_browse_section_item_placeholder is invalid. Received: " + tag);
      }
      case  71 : {
        if ("layout/list_item_document_item_content_0".equals(tag)) {
          return new DocumentItemBinding4(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_document_item_content is invalid. Received: " + tag);
      }
      // list_item_document_item_phone (72) and list_item_document_item_tablet (73) are two
      // separate files, not folder variants of one file. The choice between them comes from
      // whichever resource id is passed in, and each case accepts only its own default-folder tag,
      // unlike case 19, where one id covers both screen sizes.
      case  72 : {
        if ("layout/list_item_document_item_phone_0".equals(tag)) {
          return new DocumentItemContentBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_document_item_phone is invalid. Received: " + tag);
      }
      case  73 : {
        if ("layout/list_item_document_item_tablet_0".equals(tag)) {
          return new DocumentItemBinding5(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_document_item_tablet is invalid. Received: " + tag);
      }
      case  74 : {
        if ("layout/list_item_facet_entry_0".equals(tag)) {
          return new FacetEntryBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_facet_entry is invalid. Received: " + tag);
      }
      case  75 : {
        if ("layout/list_item_facet_group_default_0".equals(tag)) {
          return new FacetGroupDefaultBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_facet_group_default is invalid. Received: " + tag);
      }
      case  76 : {
        if ("layout/list_item_facet_group_switch_0".equals(tag)) {
          return new SwitchItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_facet_group_switch is invalid. Received: " + tag);
      }
      case  77 : {
        if ("layout/list_item_filter_bar_button_0".equals(tag)) {
          return new FilterBarButtonBindingImpl(component, view);
        }
        // A view from list_item_filter_bar_item passed with the filter_bar_button id lands here.
        // The two layouts have different numbers, 77 and 78, so the mismatch is caught instead of
        // a FilterBarButtonBindingImpl being built over the wrong view tree.
        throw new IllegalArgumentException("The tag for list_item_filter_bar_button is invalid. Received: " + tag);
      }
      case  78 : {
        if ("layout/list_item_filter_bar_item_0".equals(tag)) {
          return new FilterBarItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_filter_bar_item is invalid. Received: " + tag);
      }
      case  79 : {
        if ("layout/list_item_library_0".equals(tag)) {
          return new HeaderItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_library is invalid. Received: " + tag);
      }
      case  80 : {
        if ("layout/list_item_media_type_0".equals(tag)) {
          return new SelectableTextBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_media_type is invalid. Received: " + tag);
      }
      case  81 : {
        if ("layout/list_item_my_account_account_0".equals(tag)) {
          return new ListItemMyAccountAccountBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_my_account_account is invalid. Received: " + tag);
      }
      case  82 : {
        if ("layout/list_item_my_account_add_0".equals(tag)) {
          return new AccountAddBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_my_account_add is invalid. Received: " + tag);
      }
      case  83 : {
        if ("layout/list_item_my_account_adobe_id_0".equals(tag)) {
          return new AdobeIdBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_my_account_adobe_id is invalid. Received: " + tag);
      }
      case  84 : {
        if ("layout/list_item_my_account_adobe_id_unsupported_0".equals(tag)) {
          return new AdobeIdUnsupportedBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_my_account_adobe_id_unsupported is invalid. Received: " + tag);
      }
      case  85 : {
        if ("layout/list_item_my_account_library_0".equals(tag)) {
          return new MyAccountLibraryBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_my_account_library is invalid. Received: " + tag);
      }
      case  86 : {
        if ("layout/list_item_my_account_placeholder_0".equals(tag)) {
          return new MyAccountPlaceholderBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_my_account_placeholder is invalid. Received: " + tag);
      }
      case  87 : {
        if ("layout/list_item_my_account_section_header_0".equals(tag)) {
          return new MyAccountSectionHeaderBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_my_account_section_header is invalid. Received: " + tag);
      }
      case  88 : {
        if ("layout/list_item_my_account_statistics_0".equals(tag)) {
          return new AccountStatisticsBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_my_account_statistics is invalid. Received: " + tag);
      }
      case  89 : {
        if ("layout/list_item_navigation_0".equals(tag)) {
          return new CustomFontTextBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_navigation is invalid. Received: " + tag);
      }
      case  90 : {
        if ("layout/list_item_navigation_sub_item_0".equals(tag)) {
          return new SectionHeaderBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_navigation_sub_item is invalid. Received: " + tag);
      }
      case  91 : {
        if ("layout/list_item_placeholder_content_0".equals(tag)) {
          return new DocumentItemBinding6(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_placeholder_content is invalid. Received: " + tag);
      }
      case  92 : {
        if ("layout/list_item_placeholder_tablet_0".equals(tag)) {
          return new PlaceholderCardBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_placeholder_tablet is invalid. Received: " + tag);
      }
      case  93 : {
        if ("layout/list_item_result_list_add_more_0".equals(tag)) {
          return new AddMoreBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_result_list_add_more is invalid. Received: " + tag);
      }
      case  94 : {
        if ("layout/list_item_search_suggestion_history_header_0".equals(tag)) {
          return new SearchHistoryHeaderContentBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_search_suggestion_history_header is invalid. Received: " + tag);
      }
      case  95 : {
        if ("layout/list_item_search_suggestion_history_item_0".equals(tag)) {
          return new SearchHistoryItemContentBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_search_suggestion_history_item is invalid. Received: " + tag);
      }
      case  96 : {
        if ("layout/list_item_search_suggestion_section_0".equals(tag)) {
          return new SearchSuggestionGroupBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_search_suggestion_section is invalid. Received: " + tag);
      }
      case  97 : {
        if ("layout/list_item_sleeptimer_0".equals(tag)) {
          return new SeparatorCheckedBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_sleeptimer is invalid. Received: " + tag);
      }
      case  98 : {
        if ("layout/list_item_tea_reader_bookmark_0".equals(tag)) {
          return new ListItemTeaReaderBookmarkBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_tea_reader_bookmark is invalid. Received: " + tag);
      }
      case  99 : {
        if ("layout/list_item_tea_reader_chapter_0".equals(tag)) {
          return new ListItemTeaReaderChapterBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_tea_reader_chapter is invalid. Received: " + tag);
      }
      case  100 : {
        if ("layout/list_item_tea_reader_note_0".equals(tag)) {
          return new TeaNoteItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_tea_reader_note is invalid. Received: " + tag);
      }
    }
    // Reached only by a number in 51 to 100 without a case, and all fifty have one, so calls
    // routed by getDataBinder never end here.
    return null;
  }

  /**
   * Resolves the last seven internal numbers, 101 to 107. This block is the smallest because 107
   * layouts fill two blocks of 50 and leave seven over.
   */
  private ViewDataBinding internalGetViewDataBinding2(DataBindingComponent component, View view,
      int internalId, Object tag) {
    switch(internalId) {
      // 101 reaches this method because getDataBinder computes (101 - 1) / 50 = 2. As in the other
      // blocks, the label is the full internal number.
      case  101 : {
        if ("layout/list_item_tea_reader_search_0".equals(tag)) {
          return new TeaChapterItemBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_tea_reader_search is invalid. Received: " + tag);
      }
      case  102 : {
        if ("layout/list_item_track_0".equals(tag)) {
          return new TrackBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_track is invalid. Received: " + tag);
      }
      // list_section_library (103) and list_item_library (79) are distinct layouts with distinct
      // numbers in different blocks, so each accepts only its own tag.
      case  103 : {
        if ("layout/list_section_library_0".equals(tag)) {
          return new TitleBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_section_library is invalid. Received: " + tag);
      }
      case  104 : {
        if ("layout/list_section_tea_reader_bookmark_0".equals(tag)) {
          return new BookmarkBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_section_tea_reader_bookmark is invalid. Received: " + tag);
      }
      case  105 : {
        if ("layout/list_section_tea_reader_note_0".equals(tag)) {
          return new NoteBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_section_tea_reader_note is invalid. Received: " + tag);
      }
      case  106 : {
        if ("layout/list_section_tea_reader_search_0".equals(tag)) {
          return new SearchBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for list_section_tea_reader_search is invalid. Received: " + tag);
      }
      // 107, for rmsdk__activity_demain, is the highest number and the last case. A layout
      // appended after it would take 108, whose bucket (108 - 1) / 50 = 2 would still route here
      // and would need its own case in this switch.
      case  107 : {
        if ("layout/rmsdk__activity_demain_0".equals(tag)) {
          return new DrawerBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for rmsdk__activity_demain is invalid. Received: " + tag);
      }
    }
    // Reached only for a number in this block's range that has no case. Numbers 101 to 107 all
    // have one, so routed calls return a binding or throw.
    return null;
  }

  /**
   * Entry point for a layout with a single root view. A resource id missing from the table gets 0
   * from SparseIntArray.get and the method returns null, so layouts without bindings pass through
   * quietly. For a known id a null tag is rejected before any string comparison. Example: internal
   * number 51 gives zero-based id 50 and bucket 1, so internalGetViewDataBinding1 is called with
   * the original number 51.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Lookup by resource id. The 0 default for unknown keys is what the > 0 test just below relies
    // on.
    int internalId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(internalId > 0) {
      // The tag comes from the root view passed in. The switch methods compare it against the
      // folder-qualified strings that tell variants of one layout apart.
      Object tag = view.getTag();
      // Without a tag, the variants of a layout such as activity_document_details cannot be told
      // apart, so this is an error rather than a guess. Unlike the IllegalArgumentException for a
      // wrong tag, this message names no layout.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // internal ids are handled in groups of 50 per method
      int id = internalId - 1;
      int bucket = id / 50;
      // The table holds 1 to 107, so the computed bucket never exceeds 2. A larger value would
      // fall out of this switch to the final null return.
      switch(bucket) {
        case  0 : {
          return internalGetViewDataBinding0(component, view, internalId, tag);
        }
        case  1 : {
          return internalGetViewDataBinding1(component, view, internalId, tag);
        }
        case  2 : {
          return internalGetViewDataBinding2(component, view, internalId, tag);
        }
      }
    }
    // Returned when the layout id has no entry in INTERNAL_LAYOUT_ID_LOOKUP.
    return null;
  }

  /**
   * Overload for layouts with several root views. The int parameter named count is what is looked
   * up in INTERNAL_LAYOUT_ID_LOOKUP, so it acts as a layout resource id. For a known id only the
   * first view's tag is examined: with a tag present the method returns null, and without one it
   * throws RuntimeException. An unknown id also gives null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int count) {
    // A null or empty array is answered with null before view[0] is read. Reading it otherwise
    // would throw NullPointerException or ArrayIndexOutOfBoundsException.
    if(view == null || view.length == 0) {
      return null;
    }
    // The same SparseIntArray default of 0 marks an id that this class does not handle.
    int internalId = INTERNAL_LAYOUT_ID_LOOKUP.get(count);
      if(internalId > 0) {
        // Only the first root view's tag is read. The remaining views in the array are not
        // inspected.
        Object tag = view[0].getTag();
        if(tag != null) {
          return null;
        }
        throw new RuntimeException("view must have a tag");
      }
    return null;
  }

  /**
   * Reverse of the tag matching in getDataBinder: a root-view tag string is turned back into its
   * R.layout id. A null tag and an unknown tag both give 0, and 0 is never a valid Android
   * resource id, so it is free to mean not found.
   */
  @Override
  public int getLayoutId(String tag) {
    // Returns early so a null tag never reaches the map. The result, 0, is the same one an unknown
    // tag gets.
    if (tag == null) {
      return 0;
    }
    // Several tags share one id: layout/activity_audio_player_0 and
    // layout-land/activity_audio_player_0 both give R.layout.activity_audio_player, so the result
    // no longer says which folder variant the tag named. The first call here also triggers the
    // static block of LayoutKeys.
    Integer tmpVal = LayoutKeys.sKeys.get(tag);
    // Unboxing a null Integer would throw NullPointerException, hence the explicit check that
    // turns a missing key into 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a bindable-property id to its name through BrKeys. SparseArray.get returns null for an id
   * with no entry, and that null is passed straight back, so only ids 0 to 231 give a name.
   * Example: id 93 gives title, id 232 gives null. The first call here triggers the static block
   * of BrKeys.
   */
  @Override
  public String convertBrIdToString(int id) {
    String tmpVal = BrKeys.sKeys.get(id);
    return tmpVal;
  }

  /**
   * Builds a list of two further mappers, one from the data binding library's base adapters
   * package and one from another package, both newly constructed on each call. The list is created
   * with room for exactly those two. The data binding library uses these dependencies alongside
   * this mapper for layouts and ids that belong to them.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.norveren.care_android_sdk.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holds the id-to-name table for bindable properties. As a separate static nested class, its
   * static block runs only when sKeys is first read, which happens in convertBrIdToString, so
   * loading DataBinderMapperImpl alone does not fill these 232 entries.
   */
  private static class BrKeys {
    /**
     * Keys run densely from 0 to 231 with no gaps. SparseArray keeps its keys sorted and finds
     * them by binary search over the 232 entries.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(233);
    static {
      // In the data binding library, id 0, _all, stands for every bindable property at once rather
      // than a single named one.
      sKeys.put(0, "_all");
      sKeys.put(1, "columns");
      sKeys.put(2, "borderSize");
      sKeys.put(3, "fontSize");
      sKeys.put(4, "colors");
      sKeys.put(5, "audioPreviewLoading");
      sKeys.put(6, "dropDown");
      sKeys.put(7, "startTrackingListener");
      sKeys.put(8, "positiveTitle");
      sKeys.put(9, "anyTrackToPlay");
      sKeys.put(10, "reservationPauseDaysIndex");
      sKeys.put(11, "listItems");
      sKeys.put(12, "password");
      sKeys.put(13, "careBookmark");
      sKeys.put(14, "librarySelected");
      sKeys.put(15, "primaryButtonInfo");
      sKeys.put(16, "pagingEnabled");
      sKeys.put(17, "primaryActionTitle");
      sKeys.put(18, "reservationPause");
      sKeys.put(19, "totalResultCount");
      sKeys.put(20, "careChapter");
      sKeys.put(21, "fragmentManager");
      // reservationEmail at 22 and reservationEMail at 47 differ only in letter case. They are
      // distinct names with distinct ids, and each id converts back only to its own spelling.
      sKeys.put(22, "reservationEmail");
      sKeys.put(23, "seekstep");
      sKeys.put(24, "queryString");
      sKeys.put(25, "optionsMenuEnabled");
      sKeys.put(26, "localNewsPlaceholder");
      sKeys.put(27, "askForDelete");
      sKeys.put(28, "colorAsString");
      sKeys.put(29, "items");
      sKeys.put(30, "device");
      sKeys.put(31, "audioPreviewPlayTime");
      sKeys.put(32, "libraryName");
      sKeys.put(33, "firstAccount");
      sKeys.put(34, "secondaryActionTitle");
      sKeys.put(35, "icon");
      sKeys.put(36, "seekMax");
      sKeys.put(37, "pausePeriodLabels");
      sKeys.put(38, "paddingStart");
      sKeys.put(39, "contextMenuVisible");
      sKeys.put(40, "result");
      sKeys.put(41, "optOut");
      sKeys.put(42, "neutralListener");
      sKeys.put(43, "offline");
      sKeys.put(44, "websiteUrl");
      sKeys.put(45, "epub");
      sKeys.put(46, "historyItems");
      sKeys.put(47, "reservationEMail");
      sKeys.put(48, "termsAvailable");
      sKeys.put(49, "positiveListener");
      sKeys.put(50, "email");
      sKeys.put(51, "userPass");
      sKeys.put(52, "secondaryInfo");
      sKeys.put(53, "userId");
      sKeys.put(54, "cancelListener");
      sKeys.put(55, "selectedCount");
      sKeys.put(56, "nextResultAvailable");
      sKeys.put(57, "termsDetails");
      sKeys.put(58, "termsAccepted");
      sKeys.put(59, "progress");
      sKeys.put(60, "currentPage");
      sKeys.put(61, "trackViewModel");
      sKeys.put(62, "individualAccountName");
      sKeys.put(63, "progressCancelable");
      sKeys.put(64, "listener");
      sKeys.put(65, "editModeReady");
      sKeys.put(66, "showingNote");
      sKeys.put(67, "noteActionMode");
      sKeys.put(68, "trackAuthor");
      sKeys.put(69, "userNumber");
      sKeys.put(70, "info");
      sKeys.put(71, "image");
      sKeys.put(72, "moreAvailable");
      sKeys.put(73, "count");
      sKeys.put(74, "sections");
      sKeys.put(75, "onTapDetail");
      sKeys.put(76, "groupSelectedListener");
      sKeys.put(77, "name");
      // viewModel at 78 is one name among several similar ones: trackViewModel (61),
      // audioViewModel (112), readerVM (110), audioVM (185) and themeVM (213) are all separate
      // ids, each converting only to its own name.
      sKeys.put(78, "viewModel");
      sKeys.put(79, "invalidatedRange");
      sKeys.put(80, "playing");
      sKeys.put(81, "page");
      sKeys.put(82, "excerpt");
      sKeys.put(83, "audioPreviewAvailable");
      sKeys.put(84, "careAnnotation");
      sKeys.put(85, "localNewsHtml");
      sKeys.put(86, "color");
      sKeys.put(87, "coverImageUrl");
      sKeys.put(88, "actionsVisible");
      sKeys.put(89, "seekPosition");
      sKeys.put(90, "description");
      sKeys.put(91, "bookmarkClickedListener");
      sKeys.put(92, "primaryActionIcon");
      sKeys.put(93, "title");
      sKeys.put(94, "acceptButtonEnabled");
      sKeys.put(95, "facetsViewModel");
      sKeys.put(96, "markedText");
      sKeys.put(97, "duration");
      sKeys.put(98, "ratingAvailable");
      sKeys.put(99, "resultFinished");
      sKeys.put(100, "imageUrl");
      sKeys.put(101, "alpha");
      sKeys.put(102, "webViewClient");
      sKeys.put(103, "currentNote");
      sKeys.put(104, "listActionMode");
      sKeys.put(105, "placeholder");
      sKeys.put(106, "newReservation");
      sKeys.put(107, "clickListener");
      sKeys.put(108, "summary");
      sKeys.put(109, "pageCount");
      sKeys.put(110, "readerVM");
      sKeys.put(111, "label");
      sKeys.put(112, "audioViewModel");
      sKeys.put(113, "filters");
      sKeys.put(114, "sortable");
      sKeys.put(115, "userName");
      sKeys.put(116, "globalNewsPlaceholder");
      sKeys.put(117, "tracks");
      sKeys.put(118, "itemClickListener");
      sKeys.put(119, "optionBottomSheetState");
      sKeys.put(120, "audioPreviewPlaying");
      sKeys.put(121, "sortOptions");
      sKeys.put(122, "currentPlayTime");
      sKeys.put(123, "reservationPauseUntil");
      sKeys.put(124, "previousResultAvailable");
      sKeys.put(125, "privacyAccepted");
      sKeys.put(126, "selectLibraryListener");
      sKeys.put(127, "termsInfo");
      sKeys.put(128, "reservationPauseLabel");
      sKeys.put(129, "software");
      sKeys.put(130, "currentSettingsTab");
      sKeys.put(131, "showingOptions");
      sKeys.put(132, "emailErrorInvisible");
      sKeys.put(133, "operatingSystem");
      sKeys.put(134, "neutralTitle");
      sKeys.put(135, "tablet");
      sKeys.put(136, "mobileSearchEntry");
      sKeys.put(137, "actionsAvailable");
      sKeys.put(138, "text");
      sKeys.put(139, "filterCount");
      sKeys.put(140, "globalNewsHtml");
      sKeys.put(141, "onNoteMenuClickListener");
      sKeys.put(142, "item");
      sKeys.put(143, "bookmarkOnCurrentPage");
      sKeys.put(144, "loading");
      sKeys.put(145, "privacyAvailable");
      sKeys.put(146, "privacyTapHandler");
      sKeys.put(147, "subtitle");
      sKeys.put(148, "filterBarViewModel");
      sKeys.put(149, "status");
      sKeys.put(150, "mediaTypeNames");
      sKeys.put(151, "sliderChangedListener");
      sKeys.put(152, "addMoreAvailable");
      sKeys.put(153, "documentTypeDescription");
      sKeys.put(154, "positiveEnabled");
      sKeys.put(155, "tabs");
      sKeys.put(156, "submitEnabled");
      sKeys.put(157, "activateEnabled");
      sKeys.put(158, "trackTitle");
      sKeys.put(159, "listViewModel");
      sKeys.put(160, "contextMenuClickListener");
      sKeys.put(161, "stopTrackingListener");
      sKeys.put(162, "searchText");
      sKeys.put(163, "streaming");
      sKeys.put(164, "negativeListener");
      sKeys.put(165, "mediaTypeIndex");
      sKeys.put(166, "sliderLastReadPage");
      sKeys.put(167, "moveable");
      sKeys.put(168, "secondaryButtonInfo");
      sKeys.put(169, "borderSizeAsString");
      sKeys.put(170, "activationEmail");
      sKeys.put(171, "itemCount");
      sKeys.put(172, "secondaryActionAvailable");
      sKeys.put(173, "optOutVisible");
      sKeys.put(174, "sliderCurrentPage");
      sKeys.put(175, "rating");
      sKeys.put(176, "section");
      sKeys.put(177, "formChecked");
      sKeys.put(178, "readPreviewDownloading");
      sKeys.put(179, "tab");
      sKeys.put(180, "primaryInfo");
      sKeys.put(181, "limit");
      sKeys.put(182, "pageLoadingFinished");
      sKeys.put(183, "secondaryActionIcon");
      sKeys.put(184, "html");
      sKeys.put(185, "audioVM");
      sKeys.put(186, "readPreviewAvailable");
      sKeys.put(187, "selected");
      sKeys.put(188, "isOverallPlayMode");
      sKeys.put(189, "filterable");
      sKeys.put(190, "visible");
      sKeys.put(191, "currentTrack");
      sKeys.put(192, "onContextMenuClickListener");
      sKeys.put(193, "accepted");
      sKeys.put(194, "bookOpen");
      sKeys.put(195, "trackIndex");
      sKeys.put(196, "pageOverlay");
      sKeys.put(197, "entries");
      sKeys.put(198, "documentTypeIcon");
      sKeys.put(199, "editMode");
      sKeys.put(200, "topic");
      sKeys.put(201, "termsTapHandler");
      sKeys.put(202, "position");
      sKeys.put(203, "pagingAvailable");
      sKeys.put(204, "actionAvailable");
      sKeys.put(205, "privacyInfo");
      sKeys.put(206, "negativeTitle");
      sKeys.put(207, "activeAccount");
      sKeys.put(208, "note");
      sKeys.put(209, "accountName");
      sKeys.put(210, "reloadable");
      sKeys.put(211, "minimizedVersion");
      sKeys.put(212, "error");
      sKeys.put(213, "themeVM");
      sKeys.put(214, "onCoverClickListener");
      sKeys.put(215, "allText");
      sKeys.put(216, "showFiltersListener");
      sKeys.put(217, "emailValid");
      sKeys.put(218, "ready");
      sKeys.put(219, "onBackClickListener");
      sKeys.put(220, "currentChapter");
      sKeys.put(221, "editable");
      sKeys.put(222, "privacyDetails");
      sKeys.put(223, "inAlertDialog");
      sKeys.put(224, "groups");
      sKeys.put(225, "plusTitle");
      sKeys.put(226, "onBarClickListener");
      sKeys.put(227, "individualUsername");
      sKeys.put(228, "submitListener");
      sKeys.put(229, "suggestions");
      sKeys.put(230, "currentTextSelection");
      // 231 is the highest id in the table. Ids above it have no entry, so convertBrIdToString
      // returns null for them.
      sKeys.put(231, "activated");
    }
  }

  /**
   * Tag-to-resource-id table used by getLayoutId, loaded lazily like BrKeys: its static block runs
   * on the first read of sKeys. It holds one entry per accepted tag rather than per layout, so its
   * 112 entries exceed the 107 layouts by five. activity_document_details adds two extra tags, and
   * activity_audio_player, fragment_document_details and fragment_document_details_overview add
   * one each.
   */
  private static class LayoutKeys {
    /**
     * The keys are the same tag strings the switch methods compare against, each mapped to the
     * resource id whose internal number leads to that case. The capacity of 112 equals the number
     * of puts below.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(112);
    static {
      sKeys.put("layout/activity_audio_player_0", R.layout.activity_audio_player);
      // Second key for the same resource id as the entry above. getLayoutId returns
      // R.layout.activity_audio_player for either tag, while getDataBinder builds a different
      // class for each.
      sKeys.put("layout-land/activity_audio_player_0", R.layout.activity_audio_player);
      sKeys.put("layout/activity_browse_0", R.layout.activity_browse);
      sKeys.put("layout/activity_document_details_0", R.layout.activity_document_details);
      // Two tablet-folder tags for activity_document_details. With the plain tag above, three keys
      // resolve to one resource id and to the three branches of case 3.
      sKeys.put("layout-sw600dp-port/activity_document_details_0", R.layout.activity_document_details);
      sKeys.put("layout-sw600dp-land/activity_document_details_0", R.layout.activity_document_details);
      sKeys.put("layout/activity_drawer_0", R.layout.activity_drawer);
      sKeys.put("layout/activity_fragment_0", R.layout.activity_fragment);
      sKeys.put("layout/activity_image_zoom_0", R.layout.activity_image_zoom);
      sKeys.put("layout/activity_search_result_0", R.layout.activity_search_result);
      sKeys.put("layout/activity_search_suggestion_0", R.layout.activity_search_suggestion);
      sKeys.put("layout/activity_tea_reader_0", R.layout.activity_tea_reader);
      sKeys.put("layout/dialog_adobeid_0", R.layout.dialog_adobeid);
      sKeys.put("layout/dialog_contact_form_0", R.layout.dialog_contact_form);
      sKeys.put("layout/dialog_edit_reservation_email_0", R.layout.dialog_edit_reservation_email);
      sKeys.put("layout/dialog_libraries_0", R.layout.dialog_libraries);
      sKeys.put("layout/dialog_login_0", R.layout.dialog_login);
      sKeys.put("layout/dialog_privacy_agreement_0", R.layout.dialog_privacy_agreement);
      sKeys.put("layout/dialog_reservation_0", R.layout.dialog_reservation);
      sKeys.put("layout/fragment_audio_player_0", R.layout.fragment_audio_player);
      sKeys.put("layout/fragment_browse_0", R.layout.fragment_browse);
      sKeys.put("layout/fragment_document_details_0", R.layout.fragment_document_details);
      // The layout-sw600dp key for fragment_document_details. Unlike activity_document_details it
      // carries no orientation part, so only this exact spelling maps back.
      sKeys.put("layout-sw600dp/fragment_document_details_0", R.layout.fragment_document_details);
      sKeys.put("layout/fragment_document_details_info_0", R.layout.fragment_document_details_info);
      sKeys.put("layout/fragment_document_details_loading_0", R.layout.fragment_document_details_loading);
      // Put before the plain overview tag, matching the test order in case 22. HashMap lookups do
      // not depend on insertion order, and both keys give the same id.
      sKeys.put("layout-sw600dp/fragment_document_details_overview_0", R.layout.fragment_document_details_overview);
      sKeys.put("layout/fragment_document_details_overview_0", R.layout.fragment_document_details_overview);
      sKeys.put("layout/fragment_document_image_0", R.layout.fragment_document_image);
      sKeys.put("layout/fragment_facet_group_0", R.layout.fragment_facet_group);
      sKeys.put("layout/fragment_facets_root_0", R.layout.fragment_facets_root);
      sKeys.put("layout/fragment_fixed_tabs_0", R.layout.fragment_fixed_tabs);
      sKeys.put("layout/fragment_info_0", R.layout.fragment_info);
      sKeys.put("layout/fragment_my_account_overview_0", R.layout.fragment_my_account_overview);
      sKeys.put("layout/fragment_my_account_statistics_0", R.layout.fragment_my_account_statistics);
      sKeys.put("layout/fragment_news_0", R.layout.fragment_news);
      sKeys.put("layout/fragment_onboarding_0", R.layout.fragment_onboarding);
      sKeys.put("layout/fragment_onboarding_p1_0", R.layout.fragment_onboarding_p1);
      sKeys.put("layout/fragment_onboarding_p2_0", R.layout.fragment_onboarding_p2);
      sKeys.put("layout/fragment_onboarding_p3_0", R.layout.fragment_onboarding_p3);
      sKeys.put("layout/fragment_onboarding_p4_0", R.layout.fragment_onboarding_p4);
      sKeys.put("layout/fragment_privacy_0", R.layout.fragment_privacy);
      sKeys.put("layout/fragment_result_list_0", R.layout.fragment_result_list);
      sKeys.put("layout/fragment_search_result_0", R.layout.fragment_search_result);
      sKeys.put("layout/fragment_search_suggestion_0", R.layout.fragment_search_suggestion);
      sKeys.put("layout/fragment_sleeptimer_0", R.layout.fragment_sleeptimer);
      sKeys.put("layout/fragment_tea_authentication_0", R.layout.fragment_tea_authentication);
      sKeys.put("layout/fragment_tea_reader_bookmark_list_0", R.layout.fragment_tea_reader_bookmark_list);
      sKeys.put("layout/fragment_tea_reader_chapter_list_0", R.layout.fragment_tea_reader_chapter_list);
      sKeys.put("layout/fragment_tea_reader_note_0", R.layout.fragment_tea_reader_note);
      sKeys.put("layout/fragment_tea_reader_note_list_0", R.layout.fragment_tea_reader_note_list);
      sKeys.put("layout/fragment_tea_reader_overview_0", R.layout.fragment_tea_reader_overview);
      sKeys.put("layout/fragment_tea_reader_search_0", R.layout.fragment_tea_reader_search);
      sKeys.put("layout/fragment_tea_reader_settings_0", R.layout.fragment_tea_reader_settings);
      sKeys.put("layout/include_document_details_head_0", R.layout.include_document_details_head);
      sKeys.put("layout/include_document_details_info_section_0", R.layout.include_document_details_info_section);
      sKeys.put("layout/include_document_details_info_status_0", R.layout.include_document_details_info_status);
      sKeys.put("layout/include_document_item_bottom_bar_0", R.layout.include_document_item_bottom_bar);
      sKeys.put("layout/include_document_item_head_0", R.layout.include_document_item_head);
      sKeys.put("layout/include_document_preview_loading_0", R.layout.include_document_preview_loading);
      sKeys.put("layout/include_reader_overview_slider_0", R.layout.include_reader_overview_slider);
      sKeys.put("layout/include_reader_settings_border_0", R.layout.include_reader_settings_border);
      sKeys.put("layout/include_reader_settings_color_0", R.layout.include_reader_settings_color);
      sKeys.put("layout/include_reader_settings_fontsize_0", R.layout.include_reader_settings_fontsize);
      sKeys.put("layout/layout_adobe_registration_fields_0", R.layout.layout_adobe_registration_fields);
      sKeys.put("layout/layout_audio_playercontroller_0", R.layout.layout_audio_playercontroller);
      sKeys.put("layout/layout_dialog_buttons_0", R.layout.layout_dialog_buttons);
      sKeys.put("layout/layout_drawer_0", R.layout.layout_drawer);
      sKeys.put("layout/layout_placeholder_0", R.layout.layout_placeholder);
      sKeys.put("layout/layout_privacy_and_terms_section_0", R.layout.layout_privacy_and_terms_section);
      sKeys.put("layout/layout_result_list_filter_bar_0", R.layout.layout_result_list_filter_bar);
      sKeys.put("layout/layout_search_suggestion_item_0", R.layout.layout_search_suggestion_item);
      sKeys.put("layout/list_item_browse_section_0", R.layout.list_item_browse_section);
      sKeys.put("layout/list_item_browse_section_item_0", R.layout.list_item_browse_section_item);
      sKeys.put("layout/list_item_browse_section_item_more_0", R.layout.list_item_browse_section_item_more);
      sKeys.put("layout/list_item_browse_section_item_placeholder_0", R.layout.list_item_browse_section_item_placeholder);
      sKeys.put("layout/list_item_document_item_content_0", R.layout.list_item_document_item_content);
      sKeys.put("layout/list_item_document_item_phone_0", R.layout.list_item_document_item_phone);
      sKeys.put("layout/list_item_document_item_tablet_0", R.layout.list_item_document_item_tablet);
      sKeys.put("layout/list_item_facet_entry_0", R.layout.list_item_facet_entry);
      sKeys.put("layout/list_item_facet_group_default_0", R.layout.list_item_facet_group_default);
      sKeys.put("layout/list_item_facet_group_switch_0", R.layout.list_item_facet_group_switch);
      sKeys.put("layout/list_item_filter_bar_button_0", R.layout.list_item_filter_bar_button);
      sKeys.put("layout/list_item_filter_bar_item_0", R.layout.list_item_filter_bar_item);
      sKeys.put("layout/list_item_library_0", R.layout.list_item_library);
      sKeys.put("layout/list_item_media_type_0", R.layout.list_item_media_type);
      sKeys.put("layout/list_item_my_account_account_0", R.layout.list_item_my_account_account);
      sKeys.put("layout/list_item_my_account_add_0", R.layout.list_item_my_account_add);
      sKeys.put("layout/list_item_my_account_adobe_id_0", R.layout.list_item_my_account_adobe_id);
      sKeys.put("layout/list_item_my_account_adobe_id_unsupported_0", R.layout.list_item_my_account_adobe_id_unsupported);
      sKeys.put("layout/list_item_my_account_library_0", R.layout.list_item_my_account_library);
      sKeys.put("layout/list_item_my_account_placeholder_0", R.layout.list_item_my_account_placeholder);
      sKeys.put("layout/list_item_my_account_section_header_0", R.layout.list_item_my_account_section_header);
      sKeys.put("layout/list_item_my_account_statistics_0", R.layout.list_item_my_account_statistics);
      sKeys.put("layout/list_item_navigation_0", R.layout.list_item_navigation);
      sKeys.put("layout/list_item_navigation_sub_item_0", R.layout.list_item_navigation_sub_item);
      sKeys.put("layout/list_item_placeholder_content_0", R.layout.list_item_placeholder_content);
      sKeys.put("layout/list_item_placeholder_tablet_0", R.layout.list_item_placeholder_tablet);
      sKeys.put("layout/list_item_result_list_add_more_0", R.layout.list_item_result_list_add_more);
      sKeys.put("layout/list_item_search_suggestion_history_header_0", R.layout.list_item_search_suggestion_history_header);
      sKeys.put("layout/list_item_search_suggestion_history_item_0", R.layout.list_item_search_suggestion_history_item);
      sKeys.put("layout/list_item_search_suggestion_section_0", R.layout.list_item_search_suggestion_section);
      sKeys.put("layout/list_item_sleeptimer_0", R.layout.list_item_sleeptimer);
      sKeys.put("layout/list_item_tea_reader_bookmark_0", R.layout.list_item_tea_reader_bookmark);
      sKeys.put("layout/list_item_tea_reader_chapter_0", R.layout.list_item_tea_reader_chapter);
      sKeys.put("layout/list_item_tea_reader_note_0", R.layout.list_item_tea_reader_note);
      sKeys.put("layout/list_item_tea_reader_search_0", R.layout.list_item_tea_reader_search);
      sKeys.put("layout/list_item_track_0", R.layout.list_item_track);
      sKeys.put("layout/list_section_library_0", R.layout.list_section_library);
      sKeys.put("layout/list_section_tea_reader_bookmark_0", R.layout.list_section_tea_reader_bookmark);
      sKeys.put("layout/list_section_tea_reader_note_0", R.layout.list_section_tea_reader_note);
      sKeys.put("layout/list_section_tea_reader_search_0", R.layout.list_section_tea_reader_search);
      // Last key, for rmsdk__activity_demain, the layout whose internal number 107 is the final
      // case of the third switch block.
      sKeys.put("layout/rmsdk__activity_demain_0", R.layout.rmsdk__activity_demain);
    }
  }
}
