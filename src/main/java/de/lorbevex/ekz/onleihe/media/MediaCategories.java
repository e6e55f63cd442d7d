/*
 * Groups media type ids into seven browsable categories, each with title, icon and
 * navigation-title resources and a sort order. `fromFacetEntry` finds the category of a facet
 * value by looking for any of its type ids inside the value string.
 */
package de.lorbevex.ekz.onleihe.media;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.FacetEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaCategories {

    /**
     * `sortOrder` values go from 9 to 15 in declaration order, so sorting by them keeps this
     * order.
     */
    public enum MediaCategory {
        EAUDIO(Arrays.asList(MediaType.EAUDIO, MediaType.EAUDIO_STREAMING),
               R.string.eaudio,
               9,
               R.drawable.ic_nd_eaudio,
               R.string.navigation_browse_eaudio),
        EBOOK(Arrays.asList(MediaType.EBOOK, MediaType.EPUB, MediaType.BNT_BOOK, MediaType.PDF_EPUB, MediaType.PDF_OVER_ACS, MediaType.EXTERNAL_EBOOK),
              R.string.ebook,
              10,
              R.drawable.ic_nd_ebook,
              R.string.navigation_browse_ebooks),
        ELEARNING(Collections.singletonList(MediaType.ELEARNING),
                  R.string.elearning,
                  11,
                  R.drawable.ic_nd_elearning,
                  R.string.navigation_browse_elearning),
        EMAGAZINE(Arrays.asList(MediaType.EMAGAZINE, MediaType.EMAGAZINE_OVER_ACS),
                  R.string.emagazine,
                  12,
                  R.drawable.ic_nd_emagazine,
                  R.string.navigation_browse_emagazines),
        EMUSIC(Collections.singletonList(MediaType.EMUSIC),
               R.string.emusic,
               13,
               R.drawable.ic_nd_emusic,
               R.string.navigation_browse_emusic),
        EPAPER(Arrays.asList(MediaType.EPAPER, MediaType.EPAPER_OVER_ACS),
               R.string.epaper,
               14,
               R.drawable.ic_nd_epaper,
               R.string.navigation_browse_epaper),
        EVIDEO(Collections.singletonList(MediaType.EVIDEO),
               R.string.evideo,
               15,
               R.drawable.ic_nd_evideo,
               R.string.navigation_browse_evideos);

        /**
         * This is the list built in the constant, returned by `getTypes` without copying.
         * `Arrays.asList` and `singletonList` cannot change size.
         */
        private List<MediaType> types;
        private int titleRes;
        private int sortOrder;
        private int iconRes;
        private int navigationTitleRes;


        MediaCategory(List<MediaType> types,
                      int titleRes,
                      int sortOrder,
                      int iconRes,
                      int navigationTitleRes) {
            this.types = types;
            this.titleRes = titleRes;
            this.sortOrder = sortOrder;
            this.iconRes = iconRes;
            this.navigationTitleRes = navigationTitleRes;
        }

        public List<MediaType> getTypes() {
            return types;
        }

        /**
         * Builds a new list on each call, in the order of `types`; for example, `EAUDIO` gives
         * ["400002", "400009"].
         */
        public ArrayList<String> getTypeIds() {
            ArrayList<String> result = new ArrayList<>();
            for (MediaType type : types) {
                result.add(type.getId());
            }
            return result;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getNavigationTitleRes() {
            return navigationTitleRes;
        }

        /**
         * Matches by substring, not equality: the first category, in declaration order, that has
         * any type id contained in `value` wins. Null, missing or empty values give null. A value
         * with only `EMUSIC_STREAMING` or `EVIDEO_STREAMING` ids also gives null, because no
         * category lists those types.
         */
        public static MediaCategory fromFacetEntry(FacetEntry entry) {
            if (entry == null || entry.value == null || entry.value.isEmpty())
                return null;
            for (MediaCategory category : values()) {
                for (MediaType mediaType : category.getTypes()) {
                    if (entry.value.contains(mediaType.getId()))
                        return category;
                }
            }
            return null;
        }
    }

    public enum MediaType {
        EBOOK("400001"),
        EAUDIO("400002"),
        EMUSIC("400003"),
        EVIDEO("400004"),
        EMAGAZINE("400005"),
        EPAPER("400006"),
        EPUB("400008"),
        EAUDIO_STREAMING("400009"),
        EMUSIC_STREAMING("400010"),
        EVIDEO_STREAMING("400011"),
        BNT_BOOK("400012"),
        ELEARNING("400013"),
        /**
         * pdf ebook
         */
        PDF_EPUB("400099"),
        /**
         * adobe pdf ebook
         */
        PDF_OVER_ACS("400101"),
        /**
         * adobe digital magazine
         */
        EMAGAZINE_OVER_ACS("400105"),
        /**
         * adobe digital paper
         */
        EPAPER_OVER_ACS("400106"),
        /**
         * external ebook
         */
        EXTERNAL_EBOOK("400201");

        /**
         * Returned by `getId`, and used for the substring match in `MediaCategory.fromFacetEntry`.
         */
        private String id;

        MediaType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
