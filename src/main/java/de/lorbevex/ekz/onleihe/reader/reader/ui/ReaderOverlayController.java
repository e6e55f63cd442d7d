/*
 * Drives the reader's overlay controls: a page navigation bar with a page seek bar and page
 * counter, a theme button that opens a popup for reading mode and screen brightness, and, when the
 * reader has font options, a font button that opens a popup for font size and margins. The
 * constructor runs initViews, which reads the record's last page and settings, finds views in the
 * page layout, builds both popups, attaches listeners and applies the starting theme. User input
 * flows from the listeners into the reader (page navigation, font size, margins, reading theme)
 * and into the current activity window's brightness. Navigation bar visibility lives in a static
 * flag shared by every instance and is mirrored to the main activity. Popup open state is kept in
 * two booleans that also drive each button's alpha between 1 and 0.54.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ReaderSettings;
import de.lorbevex.ekz.onleihe.reader.ResourceIds.AnimRes;
import de.lorbevex.ekz.onleihe.reader.ResourceIds.DrawableRes;
import de.lorbevex.ekz.onleihe.reader.ResourceIds.IdRes;
import de.lorbevex.ekz.onleihe.reader.ResourceIds.LayoutRes;
import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord.MarginSize;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ThemeManager;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ThemeManager.ReadingMode;

import java.lang.ref.WeakReference;

public class ReaderOverlayController {
    /**
     * Static, so every controller instance sees the same value; hide and toggle are the only
     * writers, and each write is also pushed to ReaderMainActivity.setNavigationBarVisible.
     */
    private static boolean visible;
    /**
     * Held weakly, and get() is called again on every use, so every method that reaches the layout
     * assumes it is still reachable; a cleared reference would make those calls throw.
     */
    private final WeakReference<RMSDKPageLayout> layoutRef;
    private ReaderBase reader;
    private Context mContext;
    private Button themeButton;
    /**
     * Indexed 0..2 for the day, night and sepia buttons; the array is sized from
     * ReadingMode.values(), and the click handlers index it with ReadingMode.getNumVal().
     */
    private Button[] themeButtons;
    private Button fontSizeButton;
    private SeekBar brightnessSeekBar;
    private SeekBar fontSizeSeekBar;
    private ImageView fontDownImage;
    private ImageView fontUpImage;
    private ImageView brightnessDownImage;
    private ImageView brightnessUpImage;
    /**
     * Indexed 0..2, matching the tags 0, 1 and 2 set in initFontPopup; setAndUnsetMargin2 reads
     * those tags back to pick the pressed slot.
     */
    private Button[] marginButtons;
    // LAYOUTS
    private View fontButtonLayout;
    private ViewStub fontViewStub;
    private View fontPopupLayout;
    private View fontPopupView;
    private View themePopupLayout;
    private View themePopupView;
    private PopupWindow fontPopup;
    private PopupWindow themePopup;
    private Drawable iconDrawable;
    // BOOLEANS
    private boolean hasFontOptions;
    /**
     * True while the font popup was opened from its button; the click handler uses it to decide
     * between showing and dismissing, rather than asking the PopupWindow.
     */
    private boolean fontPopupShown;
    private boolean themePopupShown;
    private boolean pageNumberVisible = false;
    /**
     * One flag per margin button, kept in step with the "down" icon: exactly one is set after
     * setMarginState, and setAndUnsetMargin2 moves the flag with the icon.
     */
    private boolean[] marginChecked;
    private boolean[] themeChecked;
    private ReadingTheme mCustomTheme;
    /**
     * Font size in the reader's units; the font seek bar stores it shifted by 12, so a size of 16
     * is progress 4.
     */
    private int mFontSize;
    /**
     * The margin currently applied; setAndUnsetMargin2 reads it to find which button to release
     * before it selects the new one.
     */
    private ContentRecord.MarginSize marginSize;
    /**
     * Seeded from the record's last page read; later page changes go straight to the seek bar and
     * do not update this field.
     */
    private int currentPage;
    /**
     * Stays null until setReadingSettings is called, and applySelectedTheme dereferences it, so
     * callers must set it before a theme button can be pressed.
     */
    private ThemeManager readingSettings;
    private ThemeManager.ReadingMode readingMode;
    private View navigationBar;
    private SeekBar pageSeekBar;
    private TextView pageNumberText;

    public ReaderOverlayController(RMSDKPageLayout layout,
            ReaderBase reader, Context context, ReadingTheme readingTheme) {
        this.layoutRef = new WeakReference<>(layout);
        this.reader = reader;
        this.mContext = context;
        this.mCustomTheme = readingTheme;
        // All view wiring happens here, so the layout passed in must already contain the
        // navigation bar, seek bar, page number and theme button views.
        this.initViews();
    }

    public void initViews() {
        // The record stores the last page as a wider numeric type; the cast keeps it as a seek bar
        // progress value.
        currentPage = (int) this.reader.getRecord().getLastPageRead();
        // The margin and theme arrays are allocated before initFontPopup and initThemePopup run,
        // because those methods fill the button slots.
        marginButtons = new Button[ContentRecord.getMarginValues().length];
        themeButtons = new Button[ReadingMode.values().length];
        marginChecked = new boolean[ContentRecord.getMarginValues().length];
        themeChecked = new boolean[ReadingMode.values().length];
        pageSeekBar =
                (SeekBar) layoutRef.get().findViewById(
                        IdRes.rmsdk__seekbar);
        pageNumberText =
                (TextView) layoutRef
                        .get()
                        .findViewById(IdRes.rmsdk__pagenumber);
        // The maximum is set before the progress because a SeekBar clamps progress to its current
        // max; with the default max of 100, page 150 of a 200-page book would otherwise be clamped
        // to 100. For 200 pages the max is 199, so progress is the zero-based page index.
        pageSeekBar.setMax(this.reader.getReaderNavigation().getPageCount() - 1);
        setCurrentPage(currentPage);
        navigationBar =
                layoutRef.get().findViewById(
                        IdRes.rmsdk__navigationbarlayout);
        // The tag marks the navigation bar for the page layout, which compares views against
        // RMSDKPageLayout.ignoreViewTag.
        navigationBar.setTag(RMSDKPageLayout.ignoreViewTag);
        themeButton = (Button) layoutRef.get().findViewById(IdRes.rmsdk__themechange);
        // Font Button and popup:
        hasFontOptions = this.reader.hasFontOptions();
        // Pushes the initial page number visibility, which starts as false, to the reader.
        this.reader.togglePageNumber(this.pageNumberVisible);
        if (this.reader.getReaderNavigation().isRightToLeft()) {
            // Rotating the bar by 180 degrees mirrors it, so for right-to-left books progress
            // grows from the right edge while the progress value still counts pages from the
            // start.
            pageSeekBar.setRotation(180);
        } else {
            pageSeekBar.setRotation(0);
        }
        if (this.hasFontOptions) {
            // Without font options, the font views, font popup and font listeners are never
            // created, so fontPopup and fontSizeButton stay null; the other methods guard their
            // use with hasFontOptions.
            this.initFontViews();
        }

        // The theme popup must exist before setThemeListeners, which attaches listeners to its
        // seek bar and buttons.
        this.initThemePopup();

        // Set the necessary listeners:
        this.setThemeListeners();
        // Runs last because setTheme sets icons on views created by both popup builders and then
        // repaints the reader.
        this.setTheme(mCustomTheme);
    }

    /**
     * Copies font size and margin from the record before initFontPopup, which uses both to set the
     * initial seek bar progress and the checked margin button.
     */
    private void initFontViews() {
        this.mFontSize = this.reader.getRecord().getFontSize();
        this.marginSize = this.reader.getRecord().getMarginSize();

        // Text Size Button
        if (fontViewStub == null) {
            // A ViewStub removes itself from the hierarchy once inflated, so on a later call this
            // lookup can return null; the inflated layout is then looked up by its own id instead.
            fontViewStub =
                    (ViewStub) this.layoutRef
                            .get()
                            .findViewById(IdRes.rmsdk__font_view);
            if (this.fontViewStub == null) {
                fontButtonLayout =
                        this.layoutRef
                                .get()
                                .findViewById(
                                        IdRes.rmsdk__layout_font_button);
            }
        }
        // The first pass inflates the stub; when the inflated layout was found instead, it is only
        // made visible again, which undoes hideFontButton and hideAll.
        if (this.fontButtonLayout == null) {
            fontButtonLayout = this.fontViewStub.inflate();
        } else {
            this.fontButtonLayout.setVisibility(View.VISIBLE);
        }

        // Looked up only after inflation, because the font size button lives inside the stub's
        // layout.
        fontSizeButton =
                (Button) this.layoutRef.get().findViewById(
                        IdRes.rmsdk__fontsize);

        this.initFontPopup();
    }

    /**
     * Only changes visibility; the popup and listeners stay in place, and initFontViews can show
     * the layout again.
     */
    public void hideFontButton() {
        if (this.fontButtonLayout != null) {
            this.fontButtonLayout.setVisibility(View.GONE);
        }
    }

    public void showThemePopup() {
        // Anchored below the theme button, shifted left by half the popup width so it sits roughly
        // centred under the button, and 8 pixels down; the width is the one measured when the
        // popup was built.
        themePopup.showAsDropDown(themeButton, -themePopup.getWidth()/2, 8);
    }

    public void showFontPopup() {
        // Same placement rule as the theme popup, anchored on the font size button.
        fontPopup.showAsDropDown(fontSizeButton, -fontPopup.getWidth()/2, 8);

    }

    /**
     * Puts the drawable above the button's text using the drawable's own size; iconDrawable keeps
     * only the most recently set icon.
     */
    private void setButtonIcon(Button button, int ressourceId) {
        this.iconDrawable = layoutRef.get().getResources().getDrawable(ressourceId);
        button.setCompoundDrawablesWithIntrinsicBounds(
                null, this.iconDrawable, null, null);
    }

    /**
     * Brings the margin buttons into line with one MarginSize: every flag is cleared and every
     * button gets its up icon, then the matching button gets its down icon and flag. It also
     * resets both popup shown flags.
     */
    private void setMarginState(MarginSize marginSizeArg) {
        this.themePopupShown = false;
        this.fontPopupShown = false;
        for (int i = 0; i < ContentRecord.getMarginValues().length; i++) {
            this.marginChecked[i] = false;
        }
        // Reset all margin buttons to the up state:
        int down = DrawableRes.rmsdk__newicon_margin_large_up;
        setButtonIcon(this.marginButtons[0], down);
        down = DrawableRes.rmsdk__newicon_margin_medium_up;
        setButtonIcon(this.marginButtons[1], down);
        down = DrawableRes.rmsdk__newicon_margin_small_up;
        setButtonIcon(this.marginButtons[2], down);
        // The mapping is M_SMALL to slot 0 with the large-margin icon, M_MEDIUM to slot 1, and
        // M_LARGE to slot 2 with the small-margin icon; setAndUnsetMargin2 uses the same mapping
        // in both directions.
        switch (marginSizeArg) {
            case M_SMALL:
                this.marginChecked[0] = true;
                down = DrawableRes.rmsdk__newicon_margin_large_down;
                setButtonIcon(this.marginButtons[0], down);
                break;
            case M_MEDIUM:
                this.marginChecked[1] = true;
                down = DrawableRes.rmsdk__newicon_margin_medium_down;
                setButtonIcon(this.marginButtons[1], down);
                break;
            case M_LARGE:
                this.marginChecked[2] = true;
                down = DrawableRes.rmsdk__newicon_margin_small_down;
                setButtonIcon(this.marginButtons[2], down);
                break;
            // For any other value only a log entry is written, leaving every button in the up
            // state.
            default:
                Log.e("de.lorbevex.ekz.onleihe",
                        "Error in setMarginButton(): Invalid marginSize value.");
                break;
        }
    }

    /**
     * Inflates the font popup layout without a parent, measures it to fix the PopupWindow size,
     * then collects the seek bar, the two font icons and the three margin buttons from it.
     */
    private void initFontPopup() {
        RMSDKPageLayout fontPopupLayoutsBottomBar =
                this.layoutRef.get();
        this.fontPopupLayout =
                RMSDKPageLayout.inflate(this.mContext,
                        LayoutRes.rmsdk__popup_font,
                        null);
        this.fontPopupView =
                this.fontPopupLayout.findViewById(
                        IdRes.rmsdk__fontpopup);
        // Measuring with WRAP_CONTENT gives the natural size that the PopupWindow is built with;
        // showFontPopup uses this width to centre the popup.
        this.fontPopupLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.fontPopup =
                new PopupWindow(this.fontPopupView,
                        this.fontPopupLayout.getMeasuredWidth(),
                        this.fontPopupLayout.getMeasuredHeight());
        this.fontPopup.setContentView(this.fontPopupView);
        this.fontSizeSeekBar =
                (SeekBar) this.fontPopupLayout.findViewById(
                        IdRes.rmsdk__fontsizeseek);
        this.fontDownImage =
                (ImageView) this.fontPopupLayout.findViewById(
                        IdRes.rmsdk__font_down);
        this.fontUpImage =
                (ImageView) this.fontPopupLayout.findViewById(
                        IdRes.rmsdk__font_up);
        this.marginButtons[0] =
                (Button) this.fontPopupLayout.findViewById(
                        IdRes.rmsdk__margin1
                );
        this.marginButtons[1] =
                (Button) this.fontPopupLayout.findViewById(
                        IdRes.rmsdk__margin2
                );
        this.marginButtons[2] =
                (Button) this.fontPopupLayout.findViewById(
                        IdRes.rmsdk__margin3
                );
        // The tags are the slot indexes that setAndUnsetMargin2 parses back from the clicked view.
        this.marginButtons[0].setTag(0);
        this.marginButtons[1].setTag(1);
        this.marginButtons[2].setTag(2);
        this.setMarginState(marginSize);
        // The seek bar offset is 12, so progress 0..22 maps to font sizes 12..34. setMax clamps
        // any progress above 22, so a stored size over 34 shows as 34.
        this.fontSizeSeekBar.setProgress(mFontSize - 12);
        this.fontSizeSeekBar.setMax(22);
    }

    /**
     * Reads the saved reading mode, builds the theme popup the same way as the font popup, tags
     * the three theme buttons with their ReadingMode and marks the selected one.
     */
    private void initThemePopup() {
        this.readingMode = ReadingMode.OnleiheMode;
        // The saved style is used as an index into ReadingMode.values(), so it must lie between 0
        // and the number of modes minus one.
        this.readingMode =
                ReadingMode.values()[ReaderSettings.getInstance().getReadingThemeStyle()];

        RMSDKPageLayout themePopupLayoutsBottomBar =
                this.layoutRef.get();
        this.themePopupLayout =
                RMSDKPageLayout.inflate(this.mContext,
                        LayoutRes.rmsdk__popup_theme,
                        null);
        this.themePopupView =
                this.themePopupLayout.findViewById(
                        IdRes.rmsdk__themepopup);
        this.themePopupLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.themePopup =
                new PopupWindow(this.themePopupView,
                        this.themePopupLayout.getMeasuredWidth(),
                        this.themePopupLayout.getMeasuredHeight());
        this.themePopup.setContentView(this.themePopupView);
        this.brightnessSeekBar =
                (SeekBar) this.themePopupLayout.findViewById(
                        IdRes.rmsdk__brightnessseek);
        this.brightnessDownImage =
                (ImageView) this.themePopupLayout
                        .findViewById(IdRes.rmsdk__brightness_down);
        this.brightnessUpImage =
                (ImageView) this.themePopupLayout
                        .findViewById(IdRes.rmsdk__brightness_up);
        this.themeButtons[0] =
                (Button) this.themePopupLayout.findViewById(
                        IdRes.rmsdk__btnOnleiheTheme);
        // Tags hold the ReadingMode itself; applySelectedTheme casts the tag back to find the
        // requested mode.
        this.themeButtons[0].setTag(ReadingMode.OnleiheMode);
        this.themeButtons[1] =
                (Button) this.themePopupLayout.findViewById(
                        IdRes.rmsdk__btnNightTheme);
        this.themeButtons[1].setTag(ReadingMode.NightMode);
        this.themeButtons[2] =
                (Button) this.themePopupLayout.findViewById(
                        IdRes.rmsdk__btnSepiaTheme);
        this.themeButtons[2].setTag(ReadingMode.SepiaMode);
        this.setThemeState();
    }

    /**
     * Same reset-then-select pattern as setMarginState, driven by readingMode, with the day, night
     * and sepia buttons in slots 0, 1 and 2.
     */
    private void setThemeState() {
        this.themePopupShown = false;
        this.fontPopupShown = false;
        for (int i = 0; i < ReadingMode.values().length; i++) {
            this.themeChecked[i] = false;
        }
        // Reset all theme buttons to the up state:
        int down = DrawableRes.rmsdk__newicon_text_day_up;
        setButtonIcon(this.themeButtons[0], down);
        down = DrawableRes.rmsdk__newicon_text_night_up;
        setButtonIcon(this.themeButtons[1], down);
        down = DrawableRes.rmsdk__newicon_text_sepia_up;
        setButtonIcon(this.themeButtons[2], down);
        switch (this.readingMode) {
            case OnleiheMode:
                this.themeChecked[0] = true;
                down = DrawableRes.rmsdk__newicon_text_day_down;
                setButtonIcon(this.themeButtons[0], down);
                break;
            case NightMode:
                this.themeChecked[1] = true;
                down = DrawableRes.rmsdk__newicon_text_night_down;
                setButtonIcon(this.themeButtons[1], down);
                break;
            case SepiaMode:
                this.themeChecked[2] = true;
                down = DrawableRes.rmsdk__newicon_text_sepia_down;
                setButtonIcon(this.themeButtons[2], down);
                break;
            default:
                Log.e("de.lorbevex.ekz.onleihe",
                        "Error in setMarginButton(): Invalid readingmode value.");
                break;
        }
    }

    /**
     * Only called when hasFontOptions is true, from setThemeListeners, since every view touched
     * here comes from the font popup.
     */
    private void setFontListeners() {
        this.fontSizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (view.getId() == (IdRes.rmsdk__fontsize)) {
                    // Opening the font popup closes the theme popup first, so at most one popup is
                    // showing; the open button is drawn at full alpha and the other at 0.54.
                    if (!fontPopupShown) {
                        themePopup.dismiss();
                        showFontPopup();
                        fontPopupShown = true;
                        fontSizeButton.setAlpha(1f);
                        themePopupShown = false;
                        themeButton.setAlpha(.54f);
                    } else {
                        fontPopup.dismiss();
                        fontSizeButton.setAlpha(.54f);
                        fontPopupShown = false;
                    }

                }

            }
        });

        // While dragging, the progress is only recorded; the font size is applied once, when the
        // touch ends.
        this.fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                lastProgress = seekBar.getProgress();
                // Posting defers the reader update until after the current touch event; a final
                // progress of 4 sets font size 16.
                fontSizeSeekBar.post(new Runnable() {
                    public void run() {
                        setFontSize(lastProgress + 12);
                    }
                });
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
        // Every margin button shares one handler, which tells the buttons apart by their tag.
        for (int i = 0; i < ContentRecord.getMarginValues().length; i++) {
            this.marginButtons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    setAndUnsetMargin2(view);
                }
            });
        }
    }

    /**
     * Releases the button for the current marginSize, selects the pressed one by its tag, stores
     * the matching MarginSize and passes it to the reader. Pressing the selected button again
     * releases and re-selects it and sends the same margin to the reader again.
     */
    private void setAndUnsetMargin2(View view) {
        // The tag is an Integer 0, 1 or 2 set in initFontPopup; going through toString and
        // parseInt turns it back into an int.
        int pressedButton = Integer.parseInt(view.getTag().toString());
        int down;

        // Unset the old margin setting
        switch (this.marginSize) {
            case M_SMALL:
                this.marginChecked[0] = false;
                down = DrawableRes.rmsdk__newicon_margin_large_up;
                setButtonIcon(this.marginButtons[0], down);
                break;
            case M_MEDIUM:
                this.marginChecked[1] = false;
                down = DrawableRes.rmsdk__newicon_margin_medium_up;
                setButtonIcon(this.marginButtons[1], down);
                break;
            case M_LARGE:
                this.marginChecked[2] = false;
                down = DrawableRes.rmsdk__newicon_margin_small_up;
                setButtonIcon(this.marginButtons[2], down);
                break;
            default:
                Log.e("de.lorbevex.ekz.onleihe",
                        "Error in setAndUnsetMargin(): Invalid margin value.");
                break;
        }
        // Set the new margin setting
        switch (pressedButton) {
            case 0:
                this.marginChecked[pressedButton] = true;
                down = DrawableRes.rmsdk__newicon_margin_large_down;
                setButtonIcon(this.marginButtons[pressedButton], down);
                this.marginSize = ContentRecord.MarginSize.M_SMALL;
                break;
            case 1:
                this.marginChecked[pressedButton] = true;
                down = DrawableRes.rmsdk__newicon_margin_medium_down;
                setButtonIcon(this.marginButtons[pressedButton], down);
                this.marginSize = ContentRecord.MarginSize.M_MEDIUM;
                break;
            case 2:
                this.marginChecked[pressedButton] = true;
                down = DrawableRes.rmsdk__newicon_margin_small_down;
                setButtonIcon(this.marginButtons[pressedButton], down);
                this.marginSize = ContentRecord.MarginSize.M_LARGE;
                break;
            // An unexpected tag only logs, but the reader still gets setMargins with the unchanged
            // marginSize.
            default:
                Log.e("de.lorbevex.ekz.onleihe",
                        "Error in setAndUnsetMargin(): Invalid margin value.");
                break;
        }

        this.reader.setMargins(this.marginSize);

    }

    /**
     * Also wires the font listeners when font options exist, so this single call sets up every
     * control in the overlay.
     */
    private void setThemeListeners() {
        if (this.hasFontOptions) {
            this.setFontListeners();
        }
        themeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (view.getId() == (IdRes.rmsdk__themechange)) {
                    // Opening the theme popup closes the font popup first, when it exists, so at
                    // most one popup shows.
                    if (!themePopupShown) {
                        if (hasFontOptions) {
                            fontPopup.dismiss();
                            fontSizeButton.setAlpha(.54f);
                            fontPopupShown = false;
                        }
                        // The slider is synced with the window's current brightness each time the
                        // popup opens, so changes made outside this popup are reflected.
                        float currentLevel = ReaderMainActivity.getCurrentActivity().getWindow()
                                .getAttributes().screenBrightness;
                        // A negative value means the system default brightness
                        if (currentLevel < 0) {
                            // Example: the system default reports -1, which is replaced by 0.33
                            // and shown as progress 33.
                            currentLevel = 0.33f;
                        }
                        brightnessSeekBar.setProgress((int) (currentLevel * 100));
                        showThemePopup();
                        themeButton.setAlpha(1f);
                        themePopupShown = true;
                    } else {
                        themePopup.dismiss();
                        themeButton.setAlpha(.54f);
                        themePopupShown = false;
                    }
                }
            }
        });
        // onProgressChanged also fires for programmatic changes, such as setCurrentPage, so the
        // page counter follows both user drags and code-driven moves.
        this.pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                pageSeekBar.post(new Runnable() {
                    public void run() {
                        try {
                            // Progress is zero-based and the counter is one-based: progress 0 of a
                            // 200-page book shows "1/200".
                            pageNumberText.setText((lastProgress + 1) + "/"
                                    + reader.getReaderNavigation().getPageCount());
                        } catch (Exception npe) {
                            Log.e("de.lorbevex.ekz.onleihe",
                                    "[NavigationBar:onProgressChanged]Null Pointer exception");
                            if (reader == null) {
                                Log.e("de.lorbevex.ekz.onleihe",
                                        "Reader is invalid!");

                            } else if (reader.getReaderNavigation() == null) {
                                Log.e("de.lorbevex.ekz.onleihe",
                                        "ReaderNavigation is invalid!");
                            }
                        }
                    }
                });
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The reader navigates only when the drag ends, to the zero-based page position given
            // by the progress.
            public void onStopTrackingTouch(SeekBar seekBar) {
                lastProgress = seekBar.getProgress();
                pageSeekBar.post(new Runnable() {
                    public void run() {

                        reader.getReaderNavigation().navigateToPagePosition(
                                lastProgress);
                        pageNumberText.setText((lastProgress + 1) + "/"
                                + reader.getReaderNavigation().getPageCount());
                    }

                });
            }
        });

        this.brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Brightness is applied once, when the touch ends. Progress 0..100 maps to a window
            // brightness of 0.0 to 1.0, so progress 33 gives 0.33.
            public void onStopTrackingTouch(SeekBar seekBar) {
                pageSeekBar.post(new Runnable() {
                    public void run() {

                        WindowManager.LayoutParams lp =
                                ReaderMainActivity.getCurrentActivity().getWindow().getAttributes();
                        // The brightness is set on the window's attributes, so it affects only the
                        // current activity's window and not the system setting.
                        lp.screenBrightness = (lastProgress / 100.0f);
                        ReaderMainActivity.getCurrentActivity().getWindow().setAttributes(
                                lp);
                    }
                });
            }
        });
        // Every theme button shares one handler, which reads the requested ReadingMode from the
        // button's tag.
        for (int i = 0; i < ReadingMode.values().length; i++) {
            this.themeButtons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    applySelectedTheme(view);
                }
            });
        }
    }

    /**
     * Tints the page seek bar's track and progress layers with the theme colors and makes the
     * navigation bar background transparent.
     */
    private void applyThemeSeekBarColors(ReadingTheme theme) {
        navigationBar.setBackgroundColor(Color.TRANSPARENT);
        // The casts require the seek bar's progress drawable to be a LayerDrawable with a
        // GradientDrawable background layer and a ClipDrawable progress layer.
        LayerDrawable layerDrawable =
                (LayerDrawable) this.pageSeekBar.getProgressDrawable();
        GradientDrawable baseDrawable =
                (GradientDrawable) layerDrawable.findDrawableByLayerId(android.R.id.background);
        // SRC_IN keeps the layer's shape and alpha and replaces its color with the theme color.
        baseDrawable.setColorFilter(
                theme.getColor(ReadingTheme.ColorKey.SEEKBAR_BACKGROUND),
                PorterDuff.Mode.SRC_IN);
        ClipDrawable clipDrawable =
                (ClipDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
        clipDrawable.setColorFilter(theme.getColor(ReadingTheme.ColorKey.SEEKBAR_PROGRESS),
                PorterDuff.Mode.SRC_IN);

    }

    /**
     * Stores the theme, re-colors the seek bar and the overlay icons, pushes the background and
     * foreground colors into the reader through applyStyles, then repaints the reader so the new
     * colors show.
     */
    public void setTheme(ReadingTheme theme) {
        mCustomTheme = theme;
        this.applyThemeSeekBarColors(mCustomTheme);

        // Font icons exist only when the font popup was built, so they are skipped otherwise.
        if (this.hasFontOptions) {
            this.fontDownImage.setBackgroundResource(
                    mCustomTheme.getIcon(ReadingTheme.IconKey.FONT_DOWN));
            this.fontUpImage.setBackgroundResource(
                    mCustomTheme.getIcon(ReadingTheme.IconKey.FONT_UP));
            this.setButtonIcon(fontSizeButton, mCustomTheme.getIcon(ReadingTheme.IconKey.TEXT));

        }
        this.brightnessDownImage.setBackgroundResource(
                mCustomTheme.getIcon(ReadingTheme.IconKey.BRIGHTNESS_DOWN));
        this.brightnessUpImage.setBackgroundResource(
                mCustomTheme.getIcon(ReadingTheme.IconKey.BRIGHTNESS_UP));
        this.setButtonIcon(this.themeButton, mCustomTheme.getIcon(ReadingTheme.IconKey.THEME));

        this.pageNumberText.setTextColor(mCustomTheme.getColor(ReadingTheme.ColorKey.TEXTCOLOR));
        mCustomTheme.applyStyles(reader,
                mCustomTheme.getColorHex(ReadingTheme.ColorKey.BACKGROUNDCOLOR),
                mCustomTheme.getColorHex(ReadingTheme.ColorKey.FOREGROUNDCOLOR));
        // paint runs after applyStyles so the redraw uses the new colors.
        reader.paint();

    }


    /**
     * Switches the reading mode from a theme button: releases the old mode's button, selects the
     * requested one, colors the action bar and the drawer's status bar, then saves the mode and
     * hands the resulting theme to the reader.
     */
    private void applySelectedTheme(View view) {
        // The cast requires the current activity to be a ReaderMainActivity.
        ReaderMainActivity main = (ReaderMainActivity) ReaderMainActivity.getCurrentActivity();
        ReadingMode requestedMode = (ReadingMode) view.getTag();
        ActionBar toolbar = main.getSupportActionBar();
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(
                de.lorbevex.ekz.onleihe.reader.ResourceIds.IdRes.rmsdk__drawer_layout);
        // The switch uses the previous readingMode, so the release happens before readingMode is
        // replaced further down.
        switch (readingMode) {
            case OnleiheMode:
                this.themeChecked[0] = false;
                this.setButtonIcon(this.themeButtons[0],
                        DrawableRes.rmsdk__newicon_text_day_up);
                break;
            case NightMode:
                this.themeChecked[1] = false;
                this.setButtonIcon(this.themeButtons[1],
                        DrawableRes.rmsdk__newicon_text_night_up);
                break;
            case SepiaMode:
                this.themeChecked[2] = false;
                this.setButtonIcon(this.themeButtons[2],
                        DrawableRes.rmsdk__newicon_text_sepia_up);
                break;
            default:
                Log.e("de.lorbevex.ekz.onleihe",
                        "Error in applySelectedTheme.");
                break;
        }

        // Holds the color for both the toolbar and the status bar: day and sepia take the popup
        // theme's primary color, while night uses a fixed dark color.
        int destroyPrimary;
        switch (requestedMode) {

            case OnleiheMode:
                this.themeChecked[ReadingMode.OnleiheMode.getNumVal()] = true;
                this.setButtonIcon(this.themeButtons[requestedMode
                        .getNumVal()],
                        DrawableRes.rmsdk__newicon_text_day_down);
                destroyPrimary = main.getPopupTheme().getPrimaryColor();
                // The action bar and the drawer layout can each be missing, so each is only
                // colored when it was found.
                if (toolbar != null) {
                    toolbar.setBackgroundDrawable(new ColorDrawable(destroyPrimary));
                }
                if (drawerLayout != null) {
                    drawerLayout.setStatusBarBackgroundColor(destroyPrimary);
                }
                break;
            case NightMode:
                this.themeChecked[ReadingMode.NightMode.getNumVal()] = true;

                this.setButtonIcon(this.themeButtons[requestedMode
                        .getNumVal()],
                        DrawableRes.rmsdk__newicon_text_night_down);
                destroyPrimary = Color.parseColor("#2f3534");
                if (toolbar != null) {
                    toolbar.setBackgroundDrawable(new ColorDrawable(destroyPrimary));
                }
                if (drawerLayout != null) {
                    drawerLayout.setStatusBarBackgroundColor(destroyPrimary);
                }
                break;
            case SepiaMode:
                this.themeChecked[ReadingMode.SepiaMode.getNumVal()] = true;

                this.setButtonIcon(this.themeButtons[requestedMode
                        .getNumVal()],
                        DrawableRes.rmsdk__newicon_text_sepia_down);
                destroyPrimary = main.getPopupTheme().getPrimaryColor();

                if (toolbar != null) {
                    toolbar.setBackgroundDrawable(new ColorDrawable(destroyPrimary));
                }
                if (drawerLayout != null) {
                    drawerLayout.setStatusBarBackgroundColor(destroyPrimary);
                }
                break;
            default:
                Log.e("de.lorbevex.ekz.onleihe", "Error in applySelectedTheme");
                break;
        }
        // Saved only after both switches, since the first switch needs the old mode.
        this.readingMode = requestedMode;
        // readingSettings must already be set through setReadingSettings; it turns the mode into
        // the theme given to the reader on the next line.
        this.readingSettings.setReadingMode2(this.readingMode);
        this.reader.setReadingTheme(this.readingSettings.getTheme());
    }

    /**
     * Applies the size at once without moving the font seek bar; callers that change the bar use
     * applyFontProgress to send its value.
     */
    public void setFontSize(int fontSize) {
        this.mFontSize = fontSize;
        this.reader.setFontSize(this.mFontSize);
    }

    /**
     * Moves the font seek bar by a fraction of its range, truncated toward zero: with max 22, 0.1
     * adds 2 steps and -0.1 removes 2. The SeekBar clamps the result to 0..max, and the reader is
     * not updated until applyFontProgress runs.
     */
    public void adjustFontSizeBy(float incrementBy) {
        int max = this.fontSizeSeekBar.getMax();
        int progress = this.fontSizeSeekBar.getProgress();
        float incrementMax = max * incrementBy;
        progress += (int) incrementMax;
        this.fontSizeSeekBar.setProgress(progress);
    }

    /**
     * Applies the bar's value with the same offset of 12 used everywhere else, so progress 10
     * gives font size 20.
     */
    public void applyFontProgress() {
        this.setFontSize(this.fontSizeSeekBar.getProgress() + 12);
    }

    /**
     * Dismisses both popups whether or not they are showing and resets both buttons to 0.54 alpha.
     */
    public void dismissPopups() {
        if (hasFontOptions) {
            fontPopup.dismiss();
            this.fontSizeButton.setAlpha(.54f);
            fontPopupShown = false;
        }
        themePopup.dismiss();
        themeButton.setAlpha(.54f);
        themePopupShown = false;
    }

    /**
     * Guards hide so the exit animation is not replayed on a bar that is already hidden.
     */
    public void hideIfVisible() {
        if (visible) {
            hide();
        }
    }

    public void hide() {
        // The exit animation starts before the view becomes INVISIBLE and then runs on the hidden
        // view; INVISIBLE still keeps the bar's space in the layout.
        this.navigationBar.startAnimation(AnimationUtils.loadAnimation(mContext, AnimRes.rmsdk__exit));
        navigationBar.setVisibility(View.INVISIBLE);
        visible = false;
        ReaderMainActivity.setNavigationBarVisible(visible);
    }

    public View getNavigationBar() {
        return this.navigationBar;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Unlike dismissPopups, this only touches popups that are actually showing, and returns true
     * when at least one was open.
     */
    public boolean dismissOpenPopups() {
        boolean open = false;
        if (this.themePopup.isShowing()) {
            this.themePopup.dismiss();
            this.themeButton.setAlpha(.54f);
            this.themePopupShown = false;
            open = true;
        }
        if (hasFontOptions && this.fontPopup.isShowing()) {
            this.fontPopup.dismiss();
            this.fontSizeButton.setAlpha(.54f);
            this.fontPopupShown = false;
            open = true;
        }
        return open;
    }

    /**
     * hide everything
     */
    public void hideAll() {
        // Closes the popups before hiding the bar so no popup is left anchored to a hidden button.
        this.dismissPopups();
        this.hide();
        if (this.fontButtonLayout != null) {
            this.fontButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * When showing, the bar is made visible and synced to the reader's current page before the
     * enter animation starts, so it appears with up-to-date values.
     */
    public void toggle() {
        if (!visible) {
            this.navigationBar.setVisibility(View.VISIBLE);
            showCurrentPage();

            navigationBar.startAnimation(AnimationUtils.loadAnimation(mContext, AnimRes.rmsdk__enter));
            visible = true;
            ReaderMainActivity.setNavigationBarVisible(true);
        } else {
            this.hideIfVisible();
        }

    }

    /** Shows the reader's current page in the seek bar and the page number. */
    public void showCurrentPage() {
        // Reads the position from the reader instead of from the seek bar, so the bar catches up
        // with page turns made outside it.
        int setpage = (int) this.reader.getReaderNavigation().getPagePosition();
        setCurrentPage(setpage);
        this.pageNumberText.setText((setpage + 1) + "/" + this.reader.getReaderNavigation().getPageCount());
    }

    /**
     * The page number is zero-based and must lie within 0..max, or the SeekBar clamps it.
     */
    public void setCurrentPage(int pageNumber) {
        this.pageSeekBar.setProgress(pageNumber);
    }

    public ReadingMode getReadingMode() {
        return readingMode;
    }

    /**
     * Must be called before any theme button is pressed, since applySelectedTheme uses the stored
     * value.
     */
    public void setReadingSettings(ThemeManager readingSettings) {
        this.readingSettings = readingSettings;
    }

    /**
     * Keeps the zero-based mapping used in initViews: a book with 120 pages gives a max of 119.
     */
    public void setMax(int pageCount) {
        pageSeekBar.setMax(pageCount - 1);
    }
}
