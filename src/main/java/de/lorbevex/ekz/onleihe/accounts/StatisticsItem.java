/*
 * Wraps one statistics section for display. Missing counts and limits read as 0, the section id
 * selects an icon, and getText builds a two-line text with the amount and a percentage, then
 * caches it.
 */
package de.lorbevex.ekz.onleihe.accounts;

import android.content.Context;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.StatisticsSection;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

import java.text.NumberFormat;

public class StatisticsItem extends BaseViewModel {


    private final StatisticsSection section;

    /**
     * Built on the first getText call and never cleared, so later changes to the section are not
     * reflected.
     */
    private CharSequence cachedText;

    public StatisticsItem(Context context, StatisticsSection section) {
        super(context);
        this.section = section;
    }

    public int getLimit() {
        return section.limit != null ? section.limit : 0;
    }

    public int getCount() {
        return section.count != null ? section.count : 0;
    }

    public String getSummary() {
        return section.summary;
    }

    public String getTitle() {
        return section.title;
    }

    /**
     * Ids not listed return 0, meaning no drawable.
     */
    public int getIcon() {
        switch (section.id) {
            case BOOKLIST:
                return R.drawable.ic_mark_statistics;
            case LENDS:
                return R.drawable.ic_paper_statistics;
            case RESERVATIONS:
                return R.drawable.ic_bell_statistics;
            default:
                return 0;
        }
    }

    public CharSequence getText() {
        if (cachedText == null) {
            cachedText = buildText();
        }
        return cachedText;
    }

    private CharSequence buildText() {
        // Null predicate and percentage text become empty strings so both templates always get a
        // value.
        String predicate = section.predicate != null ? section.predicate : "";
        CharSequence info = TextUtils.expandTemplate(mContext.getText(R.string.my_account_statistics_amount_format),
                String.valueOf(getCount()),
                String.valueOf(getLimit()),
                predicate);
        // For count 3 and limit 4 the ratio is 0.75, which the default-locale percent format turns
        // into e.g. "75%". A limit of 0 or a missing limit gives 0 instead of an infinite or NaN
        // ratio.
        final double percentage;
        if (getLimit() > 0) {
            percentage = ((double) getCount()) / ((double) getLimit());
        } else {
            percentage = 0;
        }
        String percentageString = NumberFormat.getPercentInstance().format(percentage);
        String percentageText = section.percentageText != null ? section.percentageText : "";
        info = TextUtils.concat(info,
                "\n",
                TextUtils.expandTemplate(mContext.getText(R.string.my_account_statistics_percentage_format),
                        percentageString,
                        percentageText));
        return info;
    }
}
