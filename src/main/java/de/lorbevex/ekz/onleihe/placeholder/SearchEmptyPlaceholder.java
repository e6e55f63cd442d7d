/*
 * Chooses the icon, title and subtitle for an empty list from the search topic, with both buttons
 * supplied by the caller. A null topic, New, Bestleiher and LastReturned share the generic
 * search-result texts and icon. Reserved, Lent, OnDevice and Wishlist each get their own texts.
 */
package de.lorbevex.ekz.onleihe.placeholder;

import android.content.Context;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;

public class SearchEmptyPlaceholder extends BasePlaceholder {

    private static int iconFor(SearchRequest.TopicEnum topic) {
        // Checked first because a switch on a null enum throws NullPointerException.
        if (topic == null) {
            return R.drawable.ic_placeholder_search;
        }
        switch (topic) {
            case New:
            case Bestleiher:
            case LastReturned:
                return R.drawable.ic_placeholder_search;
            case Reserved:
                return R.drawable.ic_placeholder_circle_cross;
            case Lent:
                return R.drawable.ic_placeholder_mark;
            case OnDevice:
                return R.drawable.ic_placeholder_mark;
            case Wishlist:
                return R.drawable.ic_placeholder_mark;
        }
        // Any topic not listed in the switch gets icon 0. The two text helpers fall back to the
        // generic texts instead, so such a topic shows generic texts without an icon.
        return 0;
    }

    /**
     * Works like iconFor but never returns null: a null topic or any unlisted topic gets the
     * generic search-result title.
     */
    private static CharSequence titleFor(Context context, SearchRequest.TopicEnum topic) {
        if (topic == null) {
            return context.getText(R.string.placeholder_empty_search_results_title);
        }
        switch (topic) {
            case New:
            case Bestleiher:
            case LastReturned:
                return context.getText(R.string.placeholder_empty_search_results_title);
            case Reserved:
                return context.getText(R.string.placeholder_empty_reserved_title);
            case Lent:
                return context.getText(R.string.placeholder_empty_lent_title);
            case OnDevice:
                return context.getText(R.string.placeholder_empty_on_device_title);
            case Wishlist:
                return context.getText(R.string.placeholder_empty_wishlist_title);
        }
        // Reached only by a non-null topic that the switch does not list.
        return context.getText(R.string.placeholder_empty_search_results_title);
    }

    /**
     * Same mapping as titleFor. A null topic and any unlisted topic fall back to the generic
     * search-result subtitle.
     */
    private static CharSequence subtitleFor(Context context, SearchRequest.TopicEnum topic) {
        if (topic == null) {
            return context.getText(R.string.placeholder_empty_search_results_subtitle);
        }
        switch (topic) {
            case New:
            case Bestleiher:
            case LastReturned:
                return context.getText(R.string.placeholder_empty_search_results_subtitle);
            case Reserved:
                return context.getText(R.string.placeholder_empty_reserved_subtitle);
            case Lent:
                return context.getText(R.string.placeholder_empty_lent_subtitle);
            case OnDevice:
                return context.getText(R.string.placeholder_empty_on_device_subtitle);
            case Wishlist:
                return context.getText(R.string.placeholder_empty_wishlist_subtitle);
        }
        return context.getText(R.string.placeholder_empty_search_results_subtitle);
    }

    /**
     * Delegates with withIcon set to true, so the topic-based icon is shown.
     */
    public SearchEmptyPlaceholder(Context context,
                                  SearchRequest.TopicEnum topic,
                                  PlaceholderButton primaryButton,
                                  PlaceholderButton secondaryButton) {
        this(context, topic, primaryButton, secondaryButton, true);
    }

    public SearchEmptyPlaceholder(Context context,
                                  SearchRequest.TopicEnum topic,
                                  PlaceholderButton primaryButton,
                                  PlaceholderButton secondaryButton,
                                  boolean withIcon) {
        // With withIcon false, the icon is 0 for every topic while the texts still follow it. For
        // example, Reserved with withIcon false has no icon but keeps the reserved title and
        // subtitle.
        super(withIcon ? iconFor(topic) : 0,
                titleFor(context, topic),
                subtitleFor(context, topic),
                primaryButton, secondaryButton);
    }

}
