/*
 * Browses the category tree of the Rummage screen against the old web service after a login. On a
 * phone, a topic opens another Rummage for its subtopics, a subtopic opens SearchResult for its
 * titles, and a fixed area opens SearchResult with its own command. On a large landscape screen,
 * the titles of an area load beside the categories instead.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RummageTest extends OldWsTestBase {

    /**
     * Categories load asynchronously, so this waits until the adapter holds exactly the given
     * number of rows; a count that never matches fails after waitFor's 30 seconds.
     */
    private ListView categoryList(Rummage rummage, int rows) {
        ListView list = rummage.findViewById(R.id.CategoryListFragment).findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void browsesFromATopicToItsSubtopicsAndTheirTitles() {
        login("1001", "12345", "geheim");
        Rummage rummage = Robolectric.buildActivity(Rummage.class).setup().get();
        // "Aktuell" with new, best, returned; "Themen" with four topics
        ListView top = categoryList(rummage, 9);
        // With both headings counted as rows, index 0 is "Aktuell", 1 to 3 are new, best and
        // returned, 4 is "Themen" and 5 to 8 are the four topics, so index 5 is the first topic.
        assertEquals("Romane", ((Category) top.getAdapter().getItem(5)).name);

        shadowOf(top).performItemClick(5);
        Intent down = shadowOf(rummage).getNextStartedActivity();
        assertEquals(Rummage.class.getName(), down.getComponent().getClassName());
        // A topic with subtopics starts another Rummage that gets the topic's id as parentId, not
        // a title list.
        assertEquals("10", down.getStringExtra("parentId"));

        Rummage sub = Robolectric.buildActivity(Rummage.class, down).setup().get();
        ListView topics = categoryList(sub, 3);
        assertEquals("Krimis", ((Category) topics.getAdapter().getItem(1)).name);

        shadowOf(topics).performItemClick(1);
        // A subtopic without children starts SearchResult with command "category" and the
        // subtopic's id.
        Intent titles = shadowOf(sub).getNextStartedActivity();
        assertEquals(SearchResult.class.getName(), titles.getComponent().getClassName());
        assertEquals("category", titles.getStringExtra("command"));
        assertEquals("11", titles.getStringExtra("categoryId"));
        SearchResult result = Robolectric.buildActivity(SearchResult.class, titles).setup().get();
        // The result screen titles its action bar with the category name once the load is done, so
        // this waits for that title.
        waitFor(() -> "Krimis".equals(String.valueOf(result.getActionBar().getTitle())));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "large-land")
    public void onATabletTheTitlesOfAnAreaShowBesideTheCategories() {
        // The qualifiers "large-land" give the two-pane layout, where R.id.listView sits in the
        // Rummage activity itself.
        login("1001", "12345", "geheim");
        Rummage rummage = Robolectric.buildActivity(Rummage.class).setup().get();
        ListView top = categoryList(rummage, 9);

        // Index 2 is the "best" area, and its titles fill the list beside the categories without
        // starting an activity.
        shadowOf(top).performItemClick(2);
        ListView titles = rummage.findViewById(R.id.listView);
        waitFor(() -> titles.getAdapter() != null && titles.getAdapter().getCount() > 0);
        // A count of 20 matches one page of results, the page size SearchResultTest also sees.
        assertEquals(20, titles.getAdapter().getCount());
    }

    @Test
    public void aFixedAreaOpensItsTitleList() {
        login("1001", "12345", "geheim");
        Rummage rummage = Robolectric.buildActivity(Rummage.class).setup().get();
        ListView top = categoryList(rummage, 9);

        // On the default phone layout, the same index 2 click starts SearchResult with command
        // "best".
        shadowOf(top).performItemClick(2);
        Intent best = shadowOf(rummage).getNextStartedActivity();
        assertEquals(SearchResult.class.getName(), best.getComponent().getClassName());
        assertEquals("best", best.getStringExtra("command"));
    }
}
