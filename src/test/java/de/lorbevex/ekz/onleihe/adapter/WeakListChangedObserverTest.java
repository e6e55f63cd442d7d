/*
 * Checks that WeakListChangedObserver moves each list position by the adapter offset it is given
 * before notifying the adapter. Here the offset is 1, matching one extra row ahead of the list's
 * items.
 */
package de.lorbevex.ekz.onleihe.adapter;

import static org.junit.Assert.assertEquals;

import android.databinding.ObservableArrayList;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** List changes reach the adapter at the list position plus the adapter's offset (a header row). */
@RunWith(RobolectricTestRunner.class)
public class WeakListChangedObserverTest {

    @Test
    public void changesAndMovesArriveAtTheOffset() {
        ObservableArrayList<String> list = new ObservableArrayList<>();
        list.add("a");
        list.add("b");
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            // The count includes the extra row, so notifications at shifted positions stay within
            // range.
            @Override public int getItemCount() { return list.size() + 1; }
        };
        List<String> seen = new ArrayList<>();
        // Only inserts and moves are recorded; any other notification leaves no trace.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { seen.add("insert " + start); }
            @Override public void onItemRangeMoved(int from, int to, int count) { seen.add("move " + from + ">" + to); }
        });
        WeakListChangedObserver<ObservableArrayList<String>> observer = new WeakListChangedObserver<>(adapter, 1);
        list.addOnListChangedCallback(observer);

        // "c" lands at list index 2, so with offset 1 it is reported as an insert at 3.
        list.add("c");
        // The move is sent by a direct call, and its positions 0 to 1 must arrive as 1 to 2.
        observer.onItemRangeMoved(list, 0, 1, 1);

        assertEquals(List.of("insert 3", "move 1>2"), seen);
    }
}
