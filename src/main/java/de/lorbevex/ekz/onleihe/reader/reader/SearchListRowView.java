/*
 * A list row showing one search hit: a page label, and the content text with the hit span set
 * bold, highlighted and grey. setResultItem stores the hit and rebuilds both views. A null hit
 * shows empty text in both views.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.reader.R;

public class SearchListRowView extends LinearLayout
{

    private PageContent item;

    private TextView pageNumberView;

    private TextView contentView;

    public SearchListRowView(Context context)
    {
        super(context);
        initialize(context);
    }

    private void initialize(Context context)
    {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
        // Inflating with attachToRoot true adds the layout to this row, so the child views are
        // looked up under it.
        View v = li.inflate(R.layout.rmsdk__layout_search_list_row_view, this, true);
        pageNumberView = (TextView) v
                .findViewById(R.id.rmsdk__searchItemPageNumberTextView);
        contentView = (TextView) v
                .findViewById(R.id.rmsdk__searchItemContentView);
    }

    private void setPageName(String text)
    {
        if (text == null)
        {
            text = "";
        }
        try
        {
            // Integer.valueOf throws for non-numeric text, including the empty string, and the
            // catch then shows the raw text; "12" is formatted through STRING_PAGE, while "" stays
            // empty.
            text = String.format(getContext().getString(R.string.STRING_PAGE),
                    Integer.valueOf(text));
            pageNumberView.setText(text);
        }
        catch (Exception e)
        {
            pageNumberView.setText(text);
        }
    }

    private void setFormattedContent(SpannableStringBuilder text)
    {
        if (text == null)
        {
            text = new SpannableStringBuilder("");
        }
        contentView.setText(text);
    }

    public void setResultItem(PageContent resultItem)
    {
        this.item = resultItem;
        refresh();
    }

    private void refresh()
    {
        String pageSourceName = null;
        SpannableStringBuilder stringWOMarker = null;
        if (item != null)
        {
            String content = item.getContent();
            int start = item.getHighlightStart();
            int end = start + item.getHighlightLength();

            // The highlight end is clamped to the content length; with content of 40 characters,
            // start 35 and length 10, the end becomes 40.
            if (end > content.length())
            {
                end = content.length();
            }
            stringWOMarker = new SpannableStringBuilder(content);
            StyleSpan staticStyle = new StyleSpan(Typeface.BOLD);
            BackgroundColorSpan bg = new BackgroundColorSpan(getResources()
                    .getColor(R.color.rmsdk__highlightning));
            ForegroundColorSpan fg = new ForegroundColorSpan(getResources()
                    .getColor(R.color.rmsdk__textColor_middleGrey));
            // The inclusive-inclusive flag makes text inserted at either edge of the span take on
            // its styling.
            int flag = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
            stringWOMarker.setSpan(staticStyle, start, end, flag);
            stringWOMarker.setSpan(bg, start, end, flag);
            stringWOMarker.setSpan(fg, start, end, flag);
            // The page number is turned into a string, which setPageName parses back into a number
            // for the formatted label.
            pageSourceName = Integer.toString(item.getPageNumber());
        }
        setPageName(pageSourceName);
        setFormattedContent(stringWOMarker);
    }

}
