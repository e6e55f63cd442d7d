/*
 * Checks the app's data-binding setup under Robolectric. Each TAGS row pairs resource qualifiers
 * and a layout name with the simple name of the binding class the generated mapper must produce.
 * The main test inflates each row in a fresh FragmentActivity configured with that row's
 * qualifiers, checks the binding's class, sets the theme model and the fragment manager, and runs
 * the pending bindings unless the layout is in RUN_ONLY_WITH_MODEL. The other tests bind a title
 * into the dialog button bar, turn variable ids back into names, and check how
 * DataBinderMapperImpl maps tags to layout ids and refuses a mismatched tag.
 */
package de.lorbevex.ekz.onleihe.binding2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.lorbevex.ekz.onleihe.DataBinderMapperImpl;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Robolectric supplies the app's compiled resources and lets setQualifiers change the
 * configuration between rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBindingLayoutsTest {

    /** Qualifiers, layout name and binding class of every layout tag the mapper knows. */
    private static final String[][] TAGS = {
            {"", "activity_audio_player", "AudioPlayerActivityBinding"},
            {"land", "activity_audio_player", "AudioPlayerControllerBinding"},
            {"", "activity_browse", "ContentToolbarBinding"},
            {"", "activity_document_details", "BottomBarBinding"},
            {"sw600dp-port", "activity_document_details", "ViewPagerBindingImpl"},
            {"sw600dp-land", "activity_document_details", "ReaderToolbarBinding"},
            {"", "activity_drawer", "DrawerTabBindingImpl"},
            {"", "activity_fragment", "TabLayoutBindingImpl"},
            {"", "activity_image_zoom", "EntryItemBindingImpl"},
            {"", "activity_search_result", "MainScreenBinding"},
            {"", "activity_search_suggestion", "BottomBarBinding2"},
            {"", "activity_tea_reader", "ReaderTabsBinding"},
            {"", "dialog_adobeid", "AdobeRegistrationBinding"},
            {"", "dialog_contact_form", "ContactFormBindingImpl"},
            {"", "dialog_edit_reservation_email", "EditReservationBindingImpl"},
            {"", "dialog_libraries", "ReservationBinding"},
            {"", "dialog_login", "LoginFragmentBinding"},
            {"", "dialog_privacy_agreement", "PrivacyAgreementDialogBindingImpl"},
            {"", "dialog_reservation", "ReservationEditBinding"},
            {"", "fragment_audio_player", "MediaTrackItemBinding"},
            {"", "fragment_browse", "PlaceholderListBinding"},
            {"", "fragment_document_details", "DetailTabsBinding"},
            {"sw600dp", "fragment_document_details", "DocumentDetailsBinding"},
            {"", "fragment_document_details_info", "DocumentInfoBinding"},
            {"", "fragment_document_details_loading", "FrameBinding"},
            {"sw600dp", "fragment_document_details_overview", "DocumentDescriptionBinding"},
            {"", "fragment_document_details_overview", "DocumentHeadBinding"},
            {"", "fragment_document_image", "DocumentLinearBinding"},
            {"", "fragment_facet_group", "FacetsDialogBinding"},
            {"", "fragment_facets_root", "FacetsFragmentBinding"},
            {"", "fragment_fixed_tabs", "PagerBinding"},
            {"", "fragment_info", "InfoScrollBinding"},
            {"", "fragment_my_account_overview", "RecyclerListBinding"},
            {"", "fragment_my_account_statistics", "SwipeRefreshListBinding"},
            {"", "fragment_news", "ItemDetailBinding"},
            {"", "fragment_onboarding", "OnboardingBinding"},
            {"", "fragment_onboarding_p1", "OnboardingPage1Binding"},
            {"", "fragment_onboarding_p2", "OnboardingPage2Binding"},
            {"", "fragment_onboarding_p3", "OnboardingPage3Binding"},
            {"", "fragment_onboarding_p4", "AdobeIdBinding"},
            {"", "fragment_privacy", "PrivacyBinding"},
            {"", "fragment_result_list", "ResultListBinding"},
            {"", "fragment_search_result", "PagingBinding"},
            {"", "fragment_search_suggestion", "ToolbarListBinding"},
            {"", "fragment_sleeptimer", "CoordinatorListBinding"},
            {"", "fragment_tea_authentication", "TextInputsBinding"},
            {"", "fragment_tea_reader_bookmark_list", "ReaderHeaderBinding"},
            {"", "fragment_tea_reader_chapter_list", "ListHeaderBinding"},
            {"", "fragment_tea_reader_note", "SearchFieldBinding2"},
            {"", "fragment_tea_reader_note_list", "ContentListBinding"},
            {"", "fragment_tea_reader_overview", "ReaderOverviewBinding"},
            {"", "fragment_tea_reader_search", "SearchResultsBinding"},
            {"", "fragment_tea_reader_settings", "ReaderSettingsBinding"},
            {"", "include_document_details_head", "DocumentItemBinding"},
            {"", "include_document_details_info_section", "DocumentInfoTextBinding"},
            {"", "include_document_details_info_status", "DocumentDetailsBinding2"},
            {"", "include_document_item_bottom_bar", "DocumentItemBottomBarBindingImpl"},
            {"", "include_document_item_head", "DocumentItemBinding2"},
            {"", "include_document_preview_loading", "ProgressSubtitleBinding"},
            {"", "include_reader_overview_slider", "ReaderSliderBinding"},
            {"", "include_reader_settings_border", "BoundsSettingsBinding"},
            {"", "include_reader_settings_color", "ColorSettingsBinding"},
            {"", "include_reader_settings_fontsize", "FontSettingsBinding"},
            {"", "layout_adobe_registration_fields", "LoginBinding"},
            {"", "layout_audio_playercontroller", "PlayerControlsBinding"},
            {"", "layout_dialog_buttons", "ButtonBarBinding"},
            {"", "layout_drawer", "HomeBinding"},
            {"", "layout_placeholder", "ItemButtonsBinding"},
            {"", "layout_privacy_and_terms_section", "CheckableItemBinding"},
            {"", "layout_result_list_filter_bar", "ClickableListBindingImpl"},
            {"", "layout_search_suggestion_item", "SuggestionItemBinding"},
            {"", "list_item_browse_section", "BrowseSectionBinding2"},
            {"", "list_item_browse_section_item", "DocumentItemBinding3"},
            {"", "list_item_browse_section_item_more", "MoreButtonsBinding"},
            {"", "list_item_browse_section_item_placeholder", "DocumentItemPlaceholderBinding"},
            {"", "list_item_document_item_content", "DocumentItemBinding4"},
            {"", "list_item_document_item_phone", "DocumentItemContentBinding"},
            {"", "list_item_document_item_tablet", "DocumentItemBinding5"},
            {"", "list_item_facet_entry", "FacetEntryBindingImpl"},
            {"", "list_item_facet_group_default", "FacetGroupDefaultBindingImpl"},
            {"", "list_item_facet_group_switch", "SwitchItemBinding"},
            {"", "list_item_filter_bar_button", "FilterBarButtonBindingImpl"},
            {"", "list_item_filter_bar_item", "FilterBarItemBindingImpl"},
            {"", "list_item_library", "HeaderItemBinding"},
            {"", "list_item_media_type", "SelectableTextBinding"},
            {"", "list_item_my_account_account", "ListItemMyAccountAccountBindingImpl"},
            {"", "list_item_my_account_add", "AccountAddBindingImpl"},
            {"", "list_item_my_account_adobe_id", "AdobeIdBindingImpl"},
            {"", "list_item_my_account_adobe_id_unsupported", "AdobeIdUnsupportedBindingImpl"},
            {"", "list_item_my_account_library", "MyAccountLibraryBindingImpl"},
            {"", "list_item_my_account_placeholder", "MyAccountPlaceholderBindingImpl"},
            {"", "list_item_my_account_section_header", "MyAccountSectionHeaderBindingImpl"},
            {"", "list_item_my_account_statistics", "AccountStatisticsBinding"},
            {"", "list_item_navigation", "CustomFontTextBinding"},
            {"", "list_item_navigation_sub_item", "SectionHeaderBinding"},
            {"", "list_item_placeholder_content", "DocumentItemBinding6"},
            {"", "list_item_placeholder_tablet", "PlaceholderCardBinding"},
            {"", "list_item_result_list_add_more", "AddMoreBinding"},
            {"", "list_item_search_suggestion_history_header", "SearchHistoryHeaderContentBinding"},
            {"", "list_item_search_suggestion_history_item", "SearchHistoryItemContentBinding"},
            {"", "list_item_search_suggestion_section", "SearchSuggestionGroupBinding"},
            {"", "list_item_sleeptimer", "SeparatorCheckedBinding"},
            {"", "list_item_tea_reader_bookmark", "ListItemTeaReaderBookmarkBinding"},
            {"", "list_item_tea_reader_chapter", "ListItemTeaReaderChapterBindingImpl"},
            {"", "list_item_tea_reader_note", "TeaNoteItemBinding"},
            {"", "list_item_tea_reader_search", "TeaChapterItemBinding"},
            {"", "list_item_track", "TrackBinding"},
            {"", "list_section_library", "TitleBinding"},
            {"", "list_section_tea_reader_bookmark", "BookmarkBinding"},
            {"", "list_section_tea_reader_note", "NoteBinding"},
            {"", "list_section_tea_reader_search", "SearchBinding"},
            {"", "rmsdk__activity_demain", "DrawerBinding"},
    };

    private static LayoutInflater inflater() {
        // Wrapping the application in AppTheme lets the theme attributes that layouts reference
        // resolve when they are inflated outside an activity.
        return LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
    }

    /**
     * Layouts whose bindings hand their screen's model straight to an app adapter
     * (FragmentTabAdapter, ReaderPagerAdapter, TextViewBindings.setHighlightedText): their screens
     * always set that model first, so here they are inflated and checked but not run without it.
     */
    private static final java.util.List<String> RUN_ONLY_WITH_MODEL = java.util.Arrays.asList(
            "activity_document_details", "activity_tea_reader", "list_item_tea_reader_note");

    /**
     * Each layout is inflated as the screens do it: through an activity (a {@code <fragment>} tag
     * needs one), with the app theme (BR 213 themeVM) and a fragment manager (BR 21) given to the
     * bindings that take them.
     */
    @Test
    public void everyLayoutTagInflatesToItsBindingClass() throws Exception {
        // In each row, tag[0] holds the qualifiers, tag[1] the layout name and tag[2] the expected
        // binding class name.
        for (String[] tag : TAGS) {
            // An empty qualifier becomes "port", so an unqualified row following a "land" row goes
            // back to the default portrait configuration instead of keeping "land".
            RuntimeEnvironment.setQualifiers(tag[0].isEmpty() ? "port" : tag[0]);
            android.support.v4.app.FragmentActivity activity =
                    Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).create().get();
            // The activity's inflater resolves theme attributes only once AppTheme is applied.
            activity.setTheme(R.style.AppTheme);
            // The layout id is looked up by name through reflection on R.layout; a name that R
            // lacks throws NoSuchFieldException and fails the test.
            int layoutId = R.layout.class.getField(tag[1]).getInt(null);
            ViewDataBinding binding = DataBindingUtil.inflate(
                    activity.getLayoutInflater(), layoutId, null, false);
            // The row is the message, for example "land/activity_audio_player", or
            // "/activity_audio_player" for an unqualified row.
            assertNotNull(tag[0] + "/" + tag[1], binding);
            // The class tells variants apart: the "land" row of activity_audio_player must give
            // AudioPlayerControllerBinding, and the default row must give
            // AudioPlayerActivityBinding.
            assertEquals(tag[0] + "/" + tag[1], tag[2], binding.getClass().getSimpleName());
            // setVariable returns false for a binding that lacks the variable; the result is
            // ignored, so layouts without these variables pass unchanged.
            binding.setVariable(213, ThemeViewModel.getInstance(activity));
            binding.setVariable(21, activity.getSupportFragmentManager());
            if (!RUN_ONLY_WITH_MODEL.contains(tag[1])) {
                // Running the bindings now makes a failing binding expression throw inside the
                // test rather than on a later frame.
                binding.executePendingBindings();
            }
        }
    }

    @Test
    public void boundValueReachesItsView() {
        ButtonBarBinding buttons = DataBindingUtil.inflate(
                inflater(), R.layout.layout_dialog_buttons, null, false);
        // Binding updates are applied lazily, so without executePendingBindings the button would
        // not yet show the title.
        buttons.setTitle("Senden");
        buttons.executePendingBindings();
        assertEquals("Senden", buttons.nextButton.getText().toString());
    }

    @Test
    public void variableIdsResolveThroughTheMergedMappers() {
        // Each id must map back to its variable name through the app's merged mappers.
        assertEquals("themeVM", DataBindingUtil.convertBrIdToString(213));
        assertEquals("activated", DataBindingUtil.convertBrIdToString(231));
    }

    @Test
    public void variantTagsShareTheirLayoutAndAForeignTagIsRefused() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        // The tag of the sw600dp-land variant resolves to the same id as the base layout; neither
        // the qualifier folder nor the "_0" suffix gives a separate id.
        assertEquals(R.layout.activity_document_details,
                mapper.getLayoutId("layout-sw600dp-land/activity_document_details_0"));
        View view = new View(RuntimeEnvironment.getApplication());
        view.setTag("layout/layout_dialog_buttons_0");
        try {
            // The view carries the root tag of layout_dialog_buttons but is offered as
            // layout_placeholder, which must raise IllegalArgumentException.
            mapper.getDataBinder(null, view, R.layout.layout_placeholder);
            // Reached only when the mismatched tag was accepted.
            org.junit.Assert.fail("a tag of another layout must be refused");
        } catch (IllegalArgumentException expected) {
            // the tag names layout_dialog_buttons, not layout_placeholder
        }
    }
}
