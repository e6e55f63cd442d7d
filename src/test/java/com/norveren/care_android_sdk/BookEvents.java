/*
 * Implements the book callbacks by storing each event in a field or list that the tests read.
 * await() runs the main looper every 5 ms until a condition holds or 20 seconds of wall-clock time
 * pass. On timeout it fails with the results and messages of the BookEvents made most recently.
 */
package com.norveren.care_android_sdk;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Records what a book reports, and runs the main looper until a condition holds. */
class BookEvents implements Care_Book.OnBookEvents {
    final List<Care_Book.OpenResult> results = new ArrayList<>();
    final List<String> messages = new ArrayList<>();
    final List<Care_Book.PaginationEvent> pagination = new ArrayList<>();
    final List<Care_Book.SearchEvent> searchEvents = new ArrayList<>();
    List<SearchResult> searchResults;
    Care_Position page;
    Care_Chapter chapter;
    String selection;
    View view;

    @Override public void onOpenResult(Care_Book.OpenResult result, String message) { results.add(result); messages.add(message); }
    @Override public void onPaginationEvent(Care_Book.PaginationEvent event) { pagination.add(event); }
    /**
     * Search results are kept only from SEARCH_PROCESS_ENDED; other events record the event alone.
     */
    @Override public void onSearchStatus(Care_Book.SearchEvent event, List<SearchResult> r) { searchEvents.add(event); if (event == Care_Book.SearchEvent.SEARCH_PROCESS_ENDED) searchResults = r; }
    @Override public void onDownloadProgress(float progress) { }
    @Override public void onViewCreated(View v) { view = v; }
    @Override public void onTextSelection(String s) { selection = s; }
    @Override public void onPageChanged(Care_Position index, Care_Chapter ch) { page = index; chapter = ch; }
    @Override public void onAnnotationClicked(Care_Annotation annotation) { }
    @Override public boolean onTouch(View v, MotionEvent ev) { return false; }

    /** The events last made, whose results a timeout names. */
    private static BookEvents last;

    BookEvents() {
        // Each new instance replaces the static last, so a timeout in await reports the latest
        // one.
        last = this;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Measured in wall-clock time, so the time spent idling the looper also counts toward the
        // 20000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) fail("timed out, results " + last.results + " " + last.messages);
            // Idling the looper delivers queued callbacks, which update the fields the condition
            // reads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
