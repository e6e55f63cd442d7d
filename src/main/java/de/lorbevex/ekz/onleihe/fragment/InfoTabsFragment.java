/*
 * Hosts the about screen as five tabs, in this order: news, imprint, privacy, terms of service and
 * licence. Imprint, terms and licence use InfoDialogFragment with an INFO_TYPE argument. The
 * fragment listens to its own tab pager and sends a tracking event when a page is selected. The
 * page positions in that switch must follow the tab order built in createTabs.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.TabPagerAdapter.TabItem2;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;

import java.util.Arrays;
import java.util.List;

public class InfoTabsFragment
        extends TabbedFragment<Fragment>
        implements ViewPager.OnPageChangeListener {
    /**
     * 1 is the imprint tab's position in the list that createTabs returns.
     */
    public static InfoTabsFragment newInstance(Context context) {
        Bundle args = new Bundle(1);
        args.putInt("selectedTabIndex", 1);
        return (InfoTabsFragment) Fragment.instantiate(context,
                                                                          InfoTabsFragment.class.getName(),
                                                                          args);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is added only when the base class has created a binding. It is added again
        // on each view creation, because each new view brings a new pager.
        if (binding != null) {
            binding.tabPager.addOnPageChangeListener(this);
        }
    }

    @Override
    protected List<TabItem2<Fragment>> createTabs(final Bundle args) {
        // The list position is the page position used by showInfoPage. For the InfoDialogFragment
        // tabs the info type equals that position: 1, 3 and 4.
        return Arrays.asList(
                newsTab(),
                createInfoTab(R.string.tab_label_info_imprint, 1),
                privacyTab(),
                createInfoTab(R.string.tab_label_info_tos, 3),
                createInfoTab(R.string.tab_label_info_licence, 4)
        );
    }

    /**
     * Each InfoDialogFragment tab gets its own bundle holding one INFO_TYPE entry.
     */
    private Bundle infoArguments(int infoType) {
        Bundle args = new Bundle(1);
        args.putInt("INFO_TYPE", infoType);
        return args;
    }

    /**
     * The news tab passes no arguments, and the label's resource id also fills the last
     * constructor parameter.
     */
    private TabItem2<Fragment> newsTab() {
        return new TabItem2<>
                (getText(R.string.tab_label_info_news),
                        NewsFragment.class,
                        null,
                        R.string.tab_label_info_news);
    }

    private TabItem2<Fragment> privacyTab() {
        return new TabItem2<>
                (getText(R.string.tab_label_info_privacy),
                        PlayerFragment.class,
                        null,
                        R.string.tab_label_info_privacy);
    }

    private TabItem2<Fragment> createInfoTab(int labelId,
                                                            int infoType) {
        return new TabItem2<>
                (getText(labelId),
                        InfoDialogFragment.class,
                        infoArguments(infoType),
                        labelId);
    }

    @Override
    public CharSequence getToolbarTitle() {
        return getString(R.string.about_toolbar_title);
    }

    /**
     * Required by ViewPager.OnPageChangeListener; only page selection matters here.
     */
    @Override
    public void onPageScrolled(final int position,
                               final float positionOffset,
                               final int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

   @Override
    public void onPageSelected(final int position) {
        showInfoPage(position);
    }

    /**
     * Positions 0 to 3 map to news, imprint, privacy and terms events. The licence page at
     * position 4, and any other position, falls to default and sends nothing. The context check
     * skips tracking when the fragment is no longer attached.
     */
    private void showInfoPage(int position) {
        TrackingEvent trackingEvent = null;
        switch (position) {
            case 0:
                trackingEvent = new TrackingEvent(
                        TrackingEvent.EventType.SHOW_INFO,
                        TrackingEvent.EventParameter.INFO_TYPE,
                        TrackingEvent.InfoPage.NOTIFICATIONS.toString());
                break;
            case 1:
                trackingEvent = new TrackingEvent(
                        TrackingEvent.EventType.SHOW_INFO,
                        TrackingEvent.EventParameter.INFO_TYPE,
                        TrackingEvent.InfoPage.IMPRINT.toString());
                break;
            case 2:
                trackingEvent = new TrackingEvent(
                        TrackingEvent.EventType.SHOW_INFO,
                        TrackingEvent.EventParameter.INFO_TYPE,
                        TrackingEvent.InfoPage.PRIVACY.toString());
                break;
            case 3:
                trackingEvent = new TrackingEvent(
                        TrackingEvent.EventType.SHOW_INFO,
                        TrackingEvent.EventParameter.INFO_TYPE,
                        TrackingEvent.InfoPage.TERMS.toString());
                break;
            default:
                break;
        }
        if (trackingEvent != null && getContext() != null) {
            GoogleAnalyticsTracker.getInstance(getContext()).onEvent(trackingEvent);
        }
    }
}
