/*
 * Shows a list of strings and supplies a fast-scroll index built from their first letters.
 * initSectionIndexer scans the items in order and records each distinct upper-cased first
 * character as a section, mapped to the first position where it appears. The index is rebuilt on
 * every notifyDataSetChanged call. A section's position only leads to a single block of matching
 * items when the list is grouped by first letter, for example sorted.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexedArrayAdapter extends ArrayAdapter<String> implements SectionIndexer {
    private final Map<String, Integer> alphaIndexer;
    private final List<String> sections;

    public IndexedArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        alphaIndexer = new HashMap<String, Integer>();
        sections = new ArrayList<String>();
        initSectionIndexer();
    }

    public void initSectionIndexer() {
        alphaIndexer.clear();
        sections.clear();
        for (int i = 0; i < this.getCount(); i++) {
            // Each item must be non-empty, or substring throws. For "apple", "Avocado", "banana"
            // the sections become [A, B], with A at 0 and B at 2.
            String s = this.getItem(i).substring(0, 1).toUpperCase();
            if (!alphaIndexer.containsKey(s)) {
                alphaIndexer.put(s, i);
                sections.add(s);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        initSectionIndexer();
        super.notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(int position) {
        // A section index past the end is clamped to the last section's start position; with no
        // items, sections.get(-1) throws.
        return sections.size() > position ? alphaIndexer.get(sections.get(position)) : alphaIndexer
                .get(sections.get(sections.size() - 1));
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0, whatever letter it starts with.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }
}
