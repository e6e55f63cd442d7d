/*
 * View model for one search hit. It resolves the hit's page number asynchronously and builds a
 * snippet with the query highlighted between the surrounding text. A click moves the reader to the
 * hit, closes the options panel and marks the search result as finished through the reader's
 * search controller.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.SearchResult;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.ReaderPositions;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;

public class SearchResultItem extends LoadingViewModel {

    private final TeaReader reader;
    private final SearchResult searchResult;
    private Integer pageNumber;
    private String query;

    public SearchResultItem(Context context, TeaReader controller, SearchResult searchResult, String query) {
        super(context);
        this.reader = controller;
        this.searchResult = searchResult;
        this.query = query;
    }


    @Override
    public void start() {
        super.start();
        Care_Book book = reader.getBook();
        if(book != null) {
            setLoading(true);
            ReaderPositions.resolvePage(book, searchResult.position, this::onPageResolved, true);
        }
    }

    private void onPageResolved(int pageNumber) {
        this.pageNumber = pageNumber;
        notifyPropertyChanged(BR.page);
        setLoading(false);
    }

    public Spannable getHighlightedText() {
        // The snippet is the trimmed text before, the query padded with single spaces, then the
        // trimmed text after, framed by ellipses. Take before "the big ", after " dog" and query
        // "red": the result is "...the big red dog...". Here before is 10 characters and the value
        // " red " is 5, so both spans cover indexes 10 to 15.
        String before = "..." + searchResult.before.trim();
        // The padding spaces are decided on the untrimmed strings, so context made only of
        // whitespace still gets a separating space. The highlighted word is the stored query, not
        // text taken from the result.
        String value = (!TextUtils.isEmpty(searchResult.before)
                ? " "
                : "")
                       + query
                       + (TextUtils.isEmpty(searchResult.after)
                ? ""
                : " ");
        String after = searchResult.after.trim() + "...";
        SpannableString highlightedText = new SpannableString(before + value + after);
        // Background colour and bold are set over the same range, which includes the padding
        // spaces.
        highlightedText.setSpan(
                new BackgroundColorSpan(ContextCompat.getColor(mContext, R.color.tea_reader_search_highlight)),
                before.length(), before.length() + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        highlightedText.setSpan(new StyleSpan(Typeface.BOLD), before.length(), before.length() + value.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return highlightedText;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void onClick() {
        reader.goToPosition(searchResult.position);
        reader.setShowingOptions(false);
        // Besides navigating, a click tells the search controller that result handling is
        // finished.
        reader.getSearchController().setResultFinished(true);
    }

}
