/*
 * Application-wide theme source for data binding: it turns the current library's primary and
 * secondary colors into observable colors, color state lists and tinted drawables. updateTheme
 * picks the library from its argument, else the one stored under "currentLibrary", else none. It
 * sets the two colors or falls back to resource defaults, refreshes the cached lazy fields listed
 * in bindingFields, then notifies all properties. The same refresh runs when the preference store
 * reports a change to "currentLibrary". loadTheme fetches a library's theme from the notification
 * service, parses it into a copy, and can store that copy under that key.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.BaseObservable;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.response.ThemeResponse;
import de.lorbevex.ekz.onleihe.model.ImageResource;
import de.lorbevex.ekz.onleihe.model.ImageResources;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.DelegatingDrawable;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.background.BackgroundTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ThemeViewModel extends BaseObservable {

    /**
     * Single shared instance created by getInstance; it holds the application context, not the
     * caller's context.
     */
    @SuppressLint("StaticFieldLeak")
    private static ThemeViewModel instance = null;
    /**
     * Raw colors set by updateTheme. The builders below read them, so they must be set before the
     * lazy fields are refreshed.
     */
    public final ObservableInt primaryColor   = new ObservableInt();
    public final ObservableInt secondaryColor = new ObservableInt();
    public final ObservableField<String> logoUrl = new ObservableField<>();
    /**
     * LazyField builds its value on the first get and ignores set. Fields created with true
     * rebuild on every get instead of caching.
     */
    public final ObservableField<ColorStateList> secondaryColorStates = new LazyField<>(this::buildSecondaryColors);
    public final ObservableField<ColorStateList> primaryColorStates   = new LazyField<>(this::buildPrimaryColors);
    public final ObservableField<StateListDrawable> primaryBackground = new LazyField<>(true, this::buildPrimaryBackground);
    /** The word and icon on primaryBackground: white, dimmed while disabled. */
    public final ObservableField<ColorStateList> primaryButtonColorStates = new ObservableField<>(new ColorStateList(
            new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{0xB3FFFFFF, 0xFFFFFFFF}));
    public final ObservableField<Drawable> filterBarItemBackground = new LazyField<>(true, this::buildFilterBarItem);
    public final ObservableField<Drawable> contextMenuIcon = new LazyField<>(this::buildContextMenuIcon);
    public final ObservableField<Drawable> navigationIcon = new LazyField<>(this::buildNavigationIcon);
    public final ObservableField<Drawable> backIcon = new LazyField<>(this::buildBackIcon);
    public final ObservableField<Drawable> sortIcon = new LazyField<>(this::buildSortIcon);
    public final ObservableField<Drawable> editModeIcon = new LazyField<>(this::buildEditModeIcon);
    public final ObservableField<Drawable> deleteIcon = new LazyField<>(this::buildDeleteIcon);
    public final ObservableField<Drawable> searchIcon = new LazyField<>(true, this::buildSearchIcon);
    public final ObservableField<Drawable> checkmarkIcon = new LazyField<>(true, this::buildCheckmarkIcon);
    public final ObservableField<ColorStateList> iconColorStates = new LazyField<>(this::buildIconColors);
    public final ObservableField<ColorStateList> tabColorStates = new LazyField<>(this::buildTabColors);
    public final ObservableField<Drawable> textFieldBackground =
            new LazyField<>(true, this::buildTextFieldBackground);
    /**
     * searchFieldBackground through checkBoxBackground all alias the one textFieldBackground
     * object. Each of them therefore returns a freshly built text-field drawable on every get, and
     * none needs its own entry in bindingFields.
     */
    public final ObservableField<Drawable> searchFieldBackground = textFieldBackground;
    public final ObservableField<Drawable> editFieldBackground = searchFieldBackground;
    public final ObservableField<Drawable> dropdownBackground = editFieldBackground;
    public final ObservableField<Drawable> chipBackground = dropdownBackground;
    public final ObservableField<Drawable> spinnerBackground = chipBackground;
    public final ObservableField<Drawable> sliderBackground = spinnerBackground;
    public final ObservableField<Drawable> checkBoxBackground = sliderBackground;
    public final ObservableField<ColorStateList> switchColorStates = new LazyField<>(this::buildSwitchColors);
    public final ObservableField<Drawable> buttonBackground = new LazyField<>(true, this::buildButtonBackground);
    public final ObservableField<StateListDrawable> checkableBackground =
            new LazyField<>(this::buildCheckableBackground);
    public final ObservableField<Drawable> cardBackground = new LazyField<>(true, this::buildCardBackground);
    /**
     * placeholderBackground is not in bindingFields. Because it rebuilds on every get, it still
     * picks up new colors on the next read.
     */
    public final ObservableField<Drawable> placeholderBackground =
            new LazyField<>(true, this::buildPlaceholderBackground);
    private Context         context;
    private PreferenceStore preferenceStore;
    /**
     * Cached lazy fields that updateTheme must refresh. The casts are needed because the public
     * fields are typed as ObservableField.
     */
    private LazyField<?>[]              bindingFields;

    /**
     * Creates the singleton on the first call. Later calls ignore their context argument and
     * return the existing instance.
     */
    public static ThemeViewModel getInstance(Context context) {
        // instance of this view model is singleton
        if (ThemeViewModel.instance == null) {
            ThemeViewModel.instance = new ThemeViewModel(context.getApplicationContext());
        }
        return ThemeViewModel.instance;
    }

    private ThemeViewModel(Context context) {
        this(context, null);
    }

    /**
     * A non-null library skips the preference lookup in updateTheme. The public path passes null,
     * so the stored library is used.
     */
    private ThemeViewModel(Context context, CurrentLibrary currentLibrary) {
        super();
        this.context = context;
        this.preferenceStore = PreferenceStore.create(context);
        //noinspection unchecked
        this.bindingFields = new LazyField[]{
                (LazyField<?>) this.secondaryColorStates,
                (LazyField<?>) this.primaryColorStates, (LazyField<?>) this.primaryBackground,
                (LazyField<?>) this.filterBarItemBackground,
                (LazyField<?>) this.contextMenuIcon, (LazyField<?>) this.navigationIcon,
                (LazyField<?>) this.backIcon, (LazyField<?>) this.sortIcon,
                (LazyField<?>) this.editModeIcon, (LazyField<?>) this.deleteIcon, (LazyField<?>) this.searchIcon,
                (LazyField<?>) this.checkmarkIcon, (LazyField<?>) this.iconColorStates,
                (LazyField<?>) this.tabColorStates, (LazyField<?>) this.textFieldBackground,
                (LazyField<?>) this.switchColorStates,
                (LazyField<?>) this.buttonBackground, (LazyField<?>) this.checkableBackground,
                (LazyField<?>) this.cardBackground};
        // bindingFields must be assigned before this call because updateTheme loops over it. No
        // field has been read yet at this point, so each LazyField.update returns early.
        this.updateTheme(currentLibrary);
        // Any change to the "currentLibrary" preference rebuilds the theme from the stored value;
        // the key passed to the callback is not used.
        this.preferenceStore.registerListener("currentLibrary", this::onLibraryChanged);
    }

    private void onLibraryChanged(String key) {
        this.updateTheme(null);
    }

    @SuppressWarnings("ConstantConditions")
    public void updateTheme(CurrentLibrary library) {
        // A null argument falls back to the stored library. If nothing is stored either, both
        // colors come from resources and logoUrl becomes null.
        if (library == null) {
            library = this.preferenceStore.getObject("currentLibrary", CurrentLibrary.class);
        }
        int defaultPrimary = ContextCompat.getColor(context, R.color.keyColor);
        // A library whose colors map lacks "primary" keeps the resource key color, for example
        // after loadTheme emptied the map on a parse error.
        Integer color = library == null ? null : library.colors.get("primary");
        if (color != null) {
            this.primaryColor.set(color);
        } else {
            this.primaryColor.set(defaultPrimary);
        }
        int defaultSecondary = ContextCompat.getColor(context, R.color.keyColor_secondary);
        color = library == null ? null : library.colors.get("secondary");
        if (color != null) {
            this.secondaryColor.set(color);
        } else {
            this.secondaryColor.set(defaultSecondary);
        }
        this.logoUrl.set(library == null ? null : library.logoUrl);
        // The colors are already set, so cached fields rebuilt here read the new values. Fields
        // never read yet, and fields rebuilt on each get, are skipped inside update.
        for (int i = 0; i < this.bindingFields.length; i++) {
            this.bindingFields[i].update();
        }
        // BR._all tells data binding that every property of this object changed.
        this.notifyPropertyChanged(BR._all);
    }

    /**
     * ColorStateList picks the first matching entry. The disabled entry must therefore come before
     * the empty state set, which matches everything; it uses withAlpha with 0.9f.
     */
    private ColorStateList buildSecondaryColors(ColorStateList old) {
        return new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{
                        UiUtils.withAlpha(this.secondaryColor.get(), 0.9f),
                        this.secondaryColor.get()});
    }

    /**
     * Same two-entry shape as the secondary list, but the disabled primary color uses withAlpha
     * 0.2.
     */
    private ColorStateList buildPrimaryColors(ColorStateList old) {
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[0]
        }, new int[]{
                UiUtils.withAlpha(this.primaryColor.get(), 0.2f),
                this.primaryColor.get()
        });
    }

    /**
     * Disabled is checked before pressed, so a pressed disabled view shows the 0.6 variant. The
     * empty state set is the fallback with the plain primary color. This drawable is built anew on
     * every get.
     */
    private StateListDrawable buildPrimaryBackground(StateListDrawable old) {
        StateListDrawable drawable = new StateListDrawable();
        int primary = this.primaryColor.get();
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                new ColorDrawable(UiUtils.withAlpha(primary, 0.6f)));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(UiUtils.withAlpha(primary, 0.8f)));
        drawable.addState(new int[0], new ColorDrawable(primary));
        return drawable;
    }

    /**
     * Tints a fresh mutable copy of the filter bar shape with primaryColorStates, so it follows
     * the enabled state. mutate keeps the tint off other users of the same resource drawable.
     */
    private Drawable buildFilterBarItem(Drawable old) {
        final Drawable backgroundDrawable =
                DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.bg_filter_bar_item)).mutate();
        DrawableCompat.setTintList(backgroundDrawable, this.primaryColorStates.get());
        return backgroundDrawable;
    }

    /**
     * When a cached icon exists, it is retinted in place and returned as the same object; only the
     * first build loads and wraps the resource. The navigation, back, sort, edit and delete icons
     * follow the same pattern with the secondary color.
     */
    private Drawable buildContextMenuIcon(Drawable old) {
        final Drawable icon;
        if (old == null) {
            icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.ic_context_menu)).mutate();
        } else {
            icon = old;
        }
        DrawableCompat.setTint(icon, this.secondaryColor.get());
        return icon;
    }

    private Drawable buildNavigationIcon(Drawable old) {
        final Drawable icon;
        if (old == null) {
            icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.ic_navigation)).mutate();
        } else {
            icon = old;
        }
        DrawableCompat.setTint(icon, this.secondaryColor.get());
        return icon;
    }

    private Drawable buildBackIcon(Drawable old) {
        final Drawable icon;
        if (old == null) {
            icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.ic_nb_back)).mutate();
        } else {
            icon = old;
        }
        DrawableCompat.setTint(icon, this.secondaryColor.get());
        return icon;
    }

    private Drawable buildSortIcon(Drawable old) {
        final Drawable icon;
        if (old == null) {
            icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.ic_ab_sort)).mutate();
        } else {
            icon = old;
        }
        DrawableCompat.setTint(icon, this.secondaryColor.get());
        return icon;
    }

    private Drawable buildEditModeIcon(Drawable old) {
        final Drawable icon;
        if (old == null) {
            icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.ic_edit_mode)).mutate();
        } else {
            icon = old;
        }
        DrawableCompat.setTint(icon, this.secondaryColor.get());
        return icon;
    }

    private Drawable buildDeleteIcon(Drawable old) {
        final Drawable icon;
        if (old == null) {
            icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.ic_delete)).mutate();
        } else {
            icon = old;
        }
        DrawableCompat.setTint(icon, this.secondaryColor.get());
        return icon;
    }

    /**
     * Built like the other icons, but as an always-rebuilding field, old is always null here, so
     * each get loads a new drawable.
     */
    private Drawable buildSearchIcon(Drawable old) {
        final Drawable icon;
        if (old == null) {
            icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.ic_magnifier)).mutate();
        } else {
            icon = old;
        }
        DrawableCompat.setTint(icon, this.secondaryColor.get());
        return icon;
    }

    /**
     * The only icon tinted with the primary color; it is also rebuilt on every get.
     */
    private Drawable buildCheckmarkIcon(Drawable old) {
        final Drawable icon;
        if (old == null) {
            icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.checkmark)).mutate();
        } else {
            icon = old;
        }
        DrawableCompat.setTint(icon, this.primaryColor.get());
        return icon;
    }

    /**
     * Order matters: disabled gets a fixed grey, pressed gets withAlpha 0.2 of the secondary
     * color, and anything else gets the plain secondary color.
     */
    private ColorStateList buildIconColors(ColorStateList old) {
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[0]
        }, new int[]{
                ContextCompat.getColor(this.context, R.color.textColor_lightGrey2),
                UiUtils.withAlpha(this.secondaryColor.get(), 0.2f),
                this.secondaryColor.get()
        });
    }

    /**
     * Disabled, pressed, selected and focused all map to the primary color at withAlpha 0.5. Only
     * a tab in none of these states gets the full primary color.
     */
    private ColorStateList buildTabColors(ColorStateList old) {
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_focused},
                new int[0]
        }, new int[]{
                UiUtils.withAlpha(this.primaryColor.get(), 0.5f),
                UiUtils.withAlpha(this.primaryColor.get(), 0.5f),
                UiUtils.withAlpha(this.primaryColor.get(), 0.5f),
                UiUtils.withAlpha(this.primaryColor.get(), 0.5f),
                this.primaryColor.get()
        });
    }

    /**
     * A disabled field, or one neither pressed nor focused, shows the grey-tinted default shape;
     * one drawable is registered for both entries. A pressed or focused field falls through to the
     * primary-tinted activated shape. The result is wrapped in a zero inset and a
     * DelegatingDrawable.
     */
    private Drawable buildTextFieldBackground(Drawable old) {
        StateListDrawable drawable = new StateListDrawable();
        Drawable defaultDrawable =
                DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.bg_textfield_default)).mutate();
        DrawableCompat.setTint(defaultDrawable,
                ContextCompat.getColor(this.context, R.color.textColor_lightGrey1));
        drawable.addState(new int[]{-android.R.attr.state_enabled}, defaultDrawable);
        drawable.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused},
                defaultDrawable);
        Drawable activatedDrawable =
                DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.bg_textfield_activated)).mutate();
        DrawableCompat.setTint(activatedDrawable, this.primaryColor.get());
        drawable.addState(new int[0], activatedDrawable);
        return new DelegatingDrawable(new InsetDrawable(drawable, 0, 0, 0, 0));
    }

    /**
     * The first match wins. Disabled is textColor_lightGrey1, activated and pressed is primary at
     * 0.2, and activated is primary. Pressed but not activated is textColor_lightGrey2, focused is
     * primary, and anything else is middle grey.
     */
    private ColorStateList buildSwitchColors(ColorStateList old) {
        return new ColorStateList(new int[][]{// @formatter:off
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_activated, android.R.attr.state_pressed},
                new int[]{android.R.attr.state_activated, -android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_activated, android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[0]
        }, new int[]{
                ContextCompat.getColor(this.context, R.color.textColor_lightGrey1),
                UiUtils.withAlpha(this.primaryColor.get(), 0.2f),
                this.primaryColor.get(),
                ContextCompat.getColor(this.context, R.color.textColor_lightGrey2),
                this.primaryColor.get(),
                ContextCompat.getColor(this.context, R.color.textColor_middleGrey)
        });
    }

    private Drawable buildButtonBackground(Drawable old) {
        return UiUtils.createRippleDrawable(ContextCompat.getColor(this.context, android.R.color.white),
                ContextCompat.getColor(this.context, R.color.textColor_lightGrey1),
                UiUtils.withAlpha(this.primaryColor.get(), 0.2f),
                UiUtils.withAlpha(this.primaryColor.get(), 0.2f));
    }

    /**
     * Checked is listed first, so a checked item shows the primary color even when disabled. An
     * unchecked disabled item is textColor_lightGrey2, and anything else is middle grey.
     */
    private StateListDrawable buildCheckableBackground(StateListDrawable old) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked},
                new ColorDrawable(this.primaryColor.get()));
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                new ColorDrawable(ContextCompat.getColor(this.context, R.color.textColor_lightGrey2)));
        drawable.addState(new int[0], new ColorDrawable(
                ContextCompat.getColor(this.context, R.color.textColor_middleGrey)));
        return drawable;
    }

    /**
     * Same helper as the button background, but on the main background color with primary variants
     * at 0.4 and 0.8; it is rebuilt on every get.
     */
    private Drawable buildCardBackground(Drawable old) {
        return UiUtils.createRippleDrawable(ContextCompat.getColor(this.context, R.color.backgroundColor_main),
                ContextCompat.getColor(this.context, R.color.textColor_lightGrey1),
                UiUtils.withAlpha(this.primaryColor.get(), 0.4f),
                UiUtils.withAlpha(this.primaryColor.get(), 0.8f));
    }

    /**
     * Layers the main background color under a primary-tinted selection border, then hands that
     * layer, with the placeholder and border colors, to UiUtils.createStatefulDrawable.
     */
    private Drawable buildPlaceholderBackground(Drawable old) {
        int colorDelegate = ContextCompat.getColor(this.context, R.color.backgroundColor_placeholderCard);
        int colorMain = ContextCompat.getColor(this.context, R.color.backgroundColor_main);
        int colorBorder = ContextCompat.getColor(this.context, R.color.textColor_lightGrey1);
        Drawable borderSpecial =
                DrawableCompat.wrap(ContextCompat.getDrawable(this.context, R.drawable.bg_list_item_selected)).mutate();
        DrawableCompat.setTint(borderSpecial, this.primaryColor.get());
        LayerDrawable mainAndBorderDrawable =
                new LayerDrawable(
                        new Drawable[]{new ColorDrawable(colorMain), borderSpecial});
        return UiUtils.createStatefulDrawable(mainAndBorderDrawable, colorDelegate, colorBorder);
    }

    /**
     * Sorts resources.images in place, ascending by width, and returns one URL, or null for an
     * empty list. Example with widths 80, 120 and 240: a 100 px slot gives the 120 image, and a
     * 300 px slot gives 240.
     */
    String pickLogoUrl(ImageResources resources) {
        int expectedWidth =
                this.context.getResources().getDimensionPixelSize(R.dimen.nav_drawer_logo_width);
        List<ImageResource> images = resources.images;
        Collections.sort(images, ThemeViewModel::compareWidth);
        // smallest image that is at least as wide as the logo slot, otherwise the widest one
        Iterator<ImageResource> iterator = images.iterator();
        String candidate = null;
        while (iterator.hasNext()) {
            ImageResource imageResource = iterator.next();
            // A narrower image is skipped only while another one follows, which is how the widest
            // image is chosen when none is wide enough.
            if (imageResource.width < expectedWidth && iterator.hasNext()) continue;
            candidate = imageResource.url;
            break;
        }
        return candidate;
    }

    /**
     * Compares the Integer widths, giving the ascending order that pickLogoUrl relies on.
     */
    private static int compareWidth(ImageResource res1, ImageResource res2) {
        return res1.width.compareTo(res2.width);
    }

    /**
     * Requests the theme for currentLibrary.cid through TaskRunner and settles the returned
     * promise from the always callback. On success it resolves with an updated copy; otherwise it
     * rejects with the cause. This method does not call updateTheme itself.
     */
    public org.jdeferred.Promise<CurrentLibrary, Throwable, Void> loadTheme(
            CurrentLibrary currentLibrary, final boolean saveOnSuccess) {
        org.jdeferred.impl.DeferredObject<CurrentLibrary, Throwable, Void> deferred = new org.jdeferred.impl.DeferredObject<>();
        TaskRunner.submit(
                ServiceLocator.getInstance(this.context)
                        .getNotificationService()
                        .getTheme(currentLibrary.cid))
                .always(new BackgroundTask<ThemeResponse, Throwable>() {
                    @Override
                    public void onAlways(org.jdeferred.Promise.State state,
                                         ThemeResponse result,
                                         Throwable reject) {
                        onResult(state, result, reject);
                    }

                    public void onResult(
                            org.jdeferred.Promise.State state, ThemeResponse responseData, Throwable cause) {
                        // Work is done on a clone. oldLogoUrl and a copy of the old colors are
                        // kept so a change can be detected below.
                        CurrentLibrary updated = currentLibrary.clone();
                        if (state == org.jdeferred.Promise.State.RESOLVED) {
                            String oldLogoUrl = updated.logoUrl;
                            Map<String, Integer> oldColors = new HashMap<>(updated.colors);
                            updated.logoUrl = pickLogoUrl(responseData.logo);
                            // Client name and homepage are copied but not compared, so a change in
                            // only these fields is not saved.
                            updated.clientName = responseData.clientName;
                            updated.clientUrl = responseData.clientHomepageURL;
                            updated.colors.clear();
                            for (Map.Entry<String, String> color : responseData.colors.entrySet()) {
                                try {
                                    // One unparseable color value empties the whole map and stops
                                    // the loop. A library carrying that map then gets both
                                    // resource default colors in updateTheme, instead of a mix of
                                    // parsed and default colors.
                                    updated.colors.put(color.getKey(),
                                            AppUtils.parseColorCompat(color.getValue()));
                                } catch (IllegalArgumentException ignored) {
                                    updated.colors.clear();
                                    break;
                                }
                            }
                            // Stores the copy under "currentLibrary" only when asked and when the
                            // logo URL or the color map differs; Objects.equals treats two null
                            // URLs as equal. This is the key the constructor's listener watches.
                            if (saveOnSuccess && (!Objects.equals(oldLogoUrl,
                                    updated.logoUrl) || !Objects.equals(oldColors, updated.colors))) {
                                ThemeViewModel.this.preferenceStore.putJsonable(
                                        "currentLibrary", updated);
                            }
                            // Resolves with the updated copy whether or not it was saved.
                            deferred.resolve(updated);
                        } else {
                            deferred.reject(cause);
                        }
                    }
                });
        return deferred;
    }

    /**
     * Observable field whose value comes only from its Updater. Cached mode builds on the first
     * get and is refreshed by update(). Always-update mode rebuilds with a null old value on every
     * get and never caches.
     */
    private static class LazyField<T> extends ObservableField<T> {

        private final Updater<T> updater;
        private final boolean alwaysUpdate;
        private T cachedValue = null;

        public LazyField(Updater<T> updater) {
            super();
            this.updater = updater;
            this.alwaysUpdate = false;
        }

        public LazyField(boolean alwaysUpdate, Updater<T> updater) {
            super();
            this.updater = updater;
            this.alwaysUpdate = alwaysUpdate;
        }

        /**
         * Nothing to do when the value was never built, since the next get builds it from the
         * current colors. Nothing to do in always-update mode either, where get rebuilds anyway.
         * Otherwise the cached value is handed to the updater for reuse, and listeners are
         * notified.
         */
        public void update() {
            if (this.cachedValue == null || this.alwaysUpdate) {
                return;
            }
            this.cachedValue = this.updater.updateOrCreate(this.cachedValue);
            this.notifyChange();
        }

        /**
         * Values come only from the updater; any set call is ignored.
         */
        @Override
        public void set(T value) {
            // noop
        }

        @Override
        public T get() {
            if (this.alwaysUpdate) {
                return this.updater.updateOrCreate(null);
            }
            // A null result from the updater is not cached, so the next get calls the updater
            // again.
            if (this.cachedValue == null) {
                this.cachedValue = this.updater.updateOrCreate(null);
            }
            return this.cachedValue;
        }

        /**
         * Receives the previous value, or null when building fresh, and returns the value to use;
         * builders may reuse old or ignore it.
         */
        interface Updater<T> {
            T updateOrCreate(T old);
        }
    }
}
