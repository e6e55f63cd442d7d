/*
 * Draws a page slider on top of the platform seek bar. Progress is zero-based while the page
 * getters and setters are one-based, so page n sits at progress n - 1. Most setters store a
 * drawable, colour or size and call markDirty, which flags needsLayout and invalidates. The next
 * onDraw then recomputes the track centre, the pixel spacing per page, the last-read and current
 * page positions and the marker list before drawing. Overlapping bookmark markers are merged into
 * group markers, and onTouchEvent hit-tests their click boxes before the seek bar sees the touch.
 * Changes to the bookmark list reach the slider through a property callback that reposts markDirty
 * onto the main thread.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.databinding.Observable;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkItem;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkList;

import java.util.ArrayList;
import java.util.List;

/**
 * SeekBar like slider supporting bookmarks and additional symbols. The maximum
 * of the slider is the number of pages of the book minus one.
 */
public class OnleiheReaderFancySlider extends AppCompatSeekBar {

  private static final String TAG = OnleiheReaderFancySlider.class.getName();
  /**
   * Source of bookmark items, observed for property changes once set.
   */
  private BookmarkList bookmarkListViewModel;
  /**
   * Built by computeBookmarkMarkers in the order of the view model's items; stays null until a
   * layout pass runs with both bookmark drawables and a view model set.
   */
  private List<Marker> bookmarkMarkers;
  /**
   * Rebuilt on each layout pass; a bookmark marker that overlaps it clears its shouldDraw flag.
   */
  private Marker lastReadPageMarker;
  private Drawable lastReadPageDrawable;
  private Drawable bookmarkDrawable;
  private Drawable bookmarkGroupDrawable;
  private String loadingText;
  private Paint loadingPaint = new Paint();
  private Paint progressPaintBeforeLastReadPage = new Paint();
  private Paint progressPaintAfterLastReadPage = new Paint();
  private Paint progressPaintAfterCurrentPage = new Paint();
  /**
   * One-based page number, like getCurrentPage.
   */
  private int lastReadPage;
  private float progressStrokeWidth;
  private float markerBottomMargin;
  private float positionIndicatorHeight;
  /**
   * Cached by onDraw while needsLayout is true; x positions are measured from the view's left
   * edge.
   */
  private float trackCenterY;
  private float lastReadPageX;
  /**
   * Unlike the other cached positions, this one is refreshed on every draw.
   */
  private float currentPageX = 0;
  private float pageSpacing;
  /**
   * Starts true so the first draw computes the layout.
   */
  private boolean needsLayout = true;
  private BookmarkClickedListener bookmarkClickedListener;

  public OnleiheReaderFancySlider(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public OnleiheReaderFancySlider(Context context) {
    this(context, null);
    init();
  }

  public OnleiheReaderFancySlider(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.seekBarStyle);
    init();
  }

  private void init() {
    loadingPaint.setTextAlign(Paint.Align.CENTER);
  }

  public Drawable getLastReadPageDrawable() {
    return lastReadPageDrawable;
  }

  public void setLastReadPageDrawable(Drawable lastReadPageDrawable) {
    Log.d(TAG, "Set lastReadPageDrawable");
    this.lastReadPageDrawable = lastReadPageDrawable;
    markDirty();
  }

  public Drawable getBookmarkDrawable() {
    return bookmarkDrawable;
  }

  public void setBookmarkDrawable(Drawable bookmarkDrawable) {
    Log.d(TAG, "Set bookmarkDrawable");
    this.bookmarkDrawable = bookmarkDrawable;
    markDirty();
  }

  public Drawable getBookmarkGroupDrawable() {
    return bookmarkGroupDrawable;
  }

  public void setBookmarkGroupDrawable(Drawable bookmarkGroupDrawable) {
    Log.d(TAG, "Set bookmarkGroupDrawable");
    this.bookmarkGroupDrawable = bookmarkGroupDrawable;
    markDirty();
  }

  public int getPageCount() {
    // Max is the last zero-based progress value, so a max of 9 means 10 pages.
    int pageCount = getMax() + 1;
    Log.d(TAG, "Get page count: " + pageCount);
    return pageCount;
  }

  public void setPageCount(int pageCount) {
    Log.d(TAG, "Set page count: " + pageCount);
    // A count of 1 gives max 0, and onDraw draws nothing for fewer than two pages.
    setMax(pageCount - 1);
    markDirty();
  }

  public int getLastReadPage() {
    Log.d(TAG, "Get last read page: " + lastReadPage);
    return lastReadPage;
  }

  public void setLastReadPage(int lastReadPage) {
    Log.d(TAG, "Set last read page: " + lastReadPage);
    this.lastReadPage = lastReadPage;
    markDirty();
  }

  public int getCurrentPage() {
    // Progress 0 is page 1.
    int currentPage = getProgress() + 1;
    Log.d(TAG, "Get current page: " + currentPage);
    return currentPage;
  }

  public void setCurrentPage(int currentPage) {
    Log.d(TAG, "Set current page: " + currentPage);
    // onDraw recomputes currentPageX on every pass, so no relayout is requested here.
    setProgress(currentPage - 1);
  }

  public void setBookmarkListViewModel(BookmarkList
                                           bookmarkListViewModel) {
    Log.d(TAG, "Set bookmarkListViewModel");
    this.bookmarkListViewModel = bookmarkListViewModel;
    if (this.bookmarkListViewModel != null) {
      // The static handler gets the slider as its first argument from the callback wrapper.
      this.bookmarkListViewModel.addOnPropertyChangedCallback(
        new WeakPropertyChangedCallback<>(this,
          OnleiheReaderFancySlider::onBookmarkPropertyChanged));
    }
  }

  private static void onBookmarkPropertyChanged(
    OnleiheReaderFancySlider slider, Observable sender, int propertyId) {
    // data binding property ids that affect the bookmark markers
    if (propertyId == BR.pageLoadingFinished ||
      propertyId == BR.itemCount) {
      // markDirty invalidates the view, so it is posted to the main looper and runs on the UI
      // thread whatever thread reported the change; other property ids are ignored.
      new Handler(Looper.getMainLooper()).post(slider::markDirty);
    }
  }

  public void setProgressTintBeforeLastReadPage(int progressTint) {
    Log.d(TAG, "Set progress tint before last read page");
    progressPaintBeforeLastReadPage.setColor(progressTint);
    markDirty();
  }

  public void setProgressTintAfterLastReadPage(int progressTint) {
    Log.d(TAG, "Set progress tint after last read page");
    progressPaintAfterLastReadPage.setColor(progressTint);
    markDirty();
  }

  public void setProgressTintAfterCurrentPage(int progressTint) {
    Log.d(TAG, "Set progress tint after current page");
    progressPaintAfterCurrentPage.setColor(progressTint);
    markDirty();
  }

  public void setThumbTint(int thumbTint) {
    Log.d(TAG, "Set thumb tint");
    // SRC_IN keeps the thumb's shape and replaces its colour with the tint.
    getThumb().setColorFilter(thumbTint, PorterDuff.Mode.SRC_IN);
  }

  public void setProgressStrokeWidth(float progressStrokeWidth) {
    Log.d(TAG, "Set progress stroke width");
    // One width is shared by the three track paints; drawLastReadProgress also uses it to extend
    // its line by half a stroke.
    this.progressStrokeWidth = progressStrokeWidth;
    progressPaintBeforeLastReadPage.setStrokeWidth(progressStrokeWidth);
    progressPaintAfterLastReadPage.setStrokeWidth(progressStrokeWidth);
    progressPaintAfterCurrentPage.setStrokeWidth(progressStrokeWidth);
    markDirty();
  }

  public void setMarkerBottomMargin(float markerBottomMargin) {
    Log.d(TAG, "Set marker bottom margin");
    this.markerBottomMargin = markerBottomMargin;
    // Changes the room needed above the track, so the top padding is recomputed.
    updateTopPadding();
  }


  public void setPositionIndicatorHeight(float positionIndicatorHeight) {
    Log.d(TAG, "Set position indicator height");
    this.positionIndicatorHeight = positionIndicatorHeight;
    // Changes the room needed above the track, so the top padding is recomputed.
    updateTopPadding();
  }

  public void setBookmarkClickedListener(BookmarkClickedListener
                                             bookmarkClickedListener) {
    Log.d(TAG, "Set bookmark listener");
    this.bookmarkClickedListener = bookmarkClickedListener;
  }

  public void setLoadingTextSize(float textSize) {
    Log.d(TAG, "Set loading text size");
    loadingPaint.setTextSize(textSize);
    markDirty();
  }

  public void setLoadingTextColor(int textColor) {
    Log.d(TAG, "Set loading text color");
    loadingPaint.setColor(textColor);
    markDirty();
  }

  public void setLoadingText(String loadingText) {
    Log.d(TAG, "Set loading text");
    this.loadingText = loadingText;
    markDirty();
  }

  @Override
  protected synchronized void onDraw(Canvas c) {
    int pageCount = getPageCount();
    // With fewer than two pages the spacing would divide by zero, so nothing is drawn, not even
    // the seek bar.
    if (pageCount > 1) {
      if (needsLayout) {
        // Recompute positions and markers after changes
        trackCenterY = getPaddingTop() +
          (getHeight() - getPaddingTop()) / 2;
        // Pixels per page step across the padded width; width 1020, 10 px padding each side and 11
        // pages give 1000 / 10 = 100, so page 1 is at x 10 and page 11 at x 1010.
        pageSpacing = (float) (getWidth() - getPaddingLeft()
          - getPaddingRight()) / (pageCount - 1);
        Log.d(TAG,
          "getWidth() = " + getWidth() + ", getPaddingLeft() = " +
            getPaddingLeft() + ", getPaddingRight() = " + getPaddingRight()
            + ", count = " + pageCount);
        Log.d(TAG, "mPageSpacing = " + pageSpacing);
        lastReadPageX = getPaddingLeft()
          + (getLastReadPage() - 1) * pageSpacing;
        currentPageX = getPaddingLeft()
          + (getCurrentPage() - 1) * pageSpacing;
        // Must run before computeBookmarkMarkers, which clears the last-read marker's shouldDraw
        // flag when a bookmark overlaps it.
        computeLastReadPageMarker();
        computeBookmarkMarkers();
        needsLayout = false;
      } else {
        currentPageX = getPaddingLeft()
          + (getCurrentPage() - 1) * pageSpacing;
      }

      // Markers are drawn first so the seek bar paints over their indicator lines, and the
      // last-read segment goes on top of the track.
      drawLastReadPage(c);
      drawBookmarks(c);
      // draw normal progress track
      super.onDraw(c);
      drawLastReadProgress(c);
    }
  }

  protected void drawBookmarks(Canvas c) {
    if (bookmarkListViewModel == null || bookmarkListViewModel.isEmpty()) {
      if (bookmarkMarkers != null && !bookmarkMarkers.isEmpty()) {
        Log.d(TAG, "Draw bookmarks");
        c.save();
        c.translate(0, trackCenterY);

        // The origin steps from marker to marker by the difference of their x positions, so each
        // icon is drawn around the origin at its own centre.
        float prevMarkerX = 0;
        for (Marker markerRect : bookmarkMarkers) {
          c.translate(markerRect.centerX - prevMarkerX, 0);
          Paint progressPaint;
          // The indicator line takes the colour of the track segment it stands on: up to the
          // last-read page, then up to the current page, then beyond.
          if (markerRect.centerX <= lastReadPageX) {
            progressPaint =
              progressPaintBeforeLastReadPage;
          } else if (markerRect.centerX <= currentPageX) {
            progressPaint =
              progressPaintAfterLastReadPage;
          } else {
            progressPaint =
              progressPaintAfterCurrentPage;
          }
          c.drawLine(0, 0, 0, -positionIndicatorHeight, progressPaint);
          // Moves up to the icon centre, then back down so the next horizontal step starts from
          // the track centre line.
          c.translate(0, -markerBottomMargin - markerRect.height / 2);
          markerRect.icon.draw(c);
          c.translate(0, markerBottomMargin + markerRect.height / 2);
          prevMarkerX = markerRect.centerX;
        }

        // Undoes the single save above, removing all translations made in the loop.
        c.restoreToCount(c.getSaveCount() - 1);
      }
    } else {
      Log.d(TAG, "Draw loading bookmarks");
      if (loadingText != null) {
        c.save();
        Rect bounds = new Rect();
        loadingPaint.getTextBounds(loadingText, 0, loadingText.length(), bounds);
        // A baseline at the text height puts the text just below the top edge, centred
        // horizontally by the paint's CENTER alignment.
        c.drawText(loadingText, getWidth() / 2, bounds.height(), loadingPaint);
        c.restoreToCount(c.getSaveCount() - 1);
      }

    }

  }

  protected void drawLastReadPage(Canvas c) {
    if (lastReadPageMarker != null && lastReadPageMarker.shouldDraw) {
      Log.d(TAG, "Draw last read page");
      c.save();
      // The icon bounds were centred on the origin by computeLastReadPageMarker, so translating to
      // the marker centre positions it.
      c.translate(lastReadPageMarker.centerX, trackCenterY);
      c.drawLine(0, 0, 0, -positionIndicatorHeight,
        progressPaintBeforeLastReadPage);
      c.translate(0, -markerBottomMargin - lastReadPageMarker.height / 2);
      lastReadPageDrawable.draw(c);
      c.restoreToCount(c.getSaveCount() - 1);
    }
  }

  protected void drawLastReadProgress(Canvas c) {
    Log.d(TAG, "Draw last read progress");
    c.save();
    // The extra half stroke reaches the right edge of the last-read indicator line, which is
    // centred on lastReadPageX with the same stroke width.
    c.drawLine(getPaddingLeft(), trackCenterY, lastReadPageX
        + progressStrokeWidth / 2, trackCenterY,
      progressPaintBeforeLastReadPage);
    c.restoreToCount(c.getSaveCount() - 1);
  }

  private void markDirty() {
    Log.d(TAG, "Dirty");
    // Layout is deferred: the flag makes the next onDraw recompute positions and markers, and
    // invalidate schedules that draw.
    needsLayout = true;
    invalidate();
  }

  private void updateTopPadding() {
    int maxDrawableHeight = 0;
    if (lastReadPageDrawable != null) {
      maxDrawableHeight = Math.max(lastReadPageDrawable.getIntrinsicHeight(),
        maxDrawableHeight);
    }
    if (bookmarkDrawable != null) {
      maxDrawableHeight = Math.max(bookmarkDrawable.getIntrinsicHeight(),
        maxDrawableHeight);
    }
    if (bookmarkGroupDrawable != null) {
      maxDrawableHeight = Math.max(bookmarkGroupDrawable.getIntrinsicHeight(),
        maxDrawableHeight);
    }

    // Room for the tallest marker icon plus the margin and 10 px; margin 4.2 and a 24 px icon give
    // 5 + 24 + 10 = 39.
    int newTopPadding = (int) Math.ceil(markerBottomMargin)
      + maxDrawableHeight + 10;
    // Padding only grows; a smaller result keeps the current top padding.
    if (newTopPadding > getPaddingTop()) {
      setPadding(getPaddingLeft(), newTopPadding, getPaddingRight(),
        getPaddingBottom());
    }
  }

  private void computeLastReadPageMarker() {
    if (lastReadPageDrawable != null) {
      int width = lastReadPageDrawable.getIntrinsicWidth();
      int height = lastReadPageDrawable.getIntrinsicHeight();
      // A negative intrinsic size means the drawable has none, so a box from -1 to 1 is used;
      // bounds centred on the origin let drawing after a translate to the marker centre place the
      // icon.
      int offsetX = width >= 0 ? width / 2 : 1;
      int offsetY = height >= 0 ? height / 2 : 1;

      lastReadPageDrawable.setBounds(-offsetX, -offsetY, offsetX, offsetY);
      lastReadPageMarker = new Marker();
      lastReadPageMarker.icon = lastReadPageDrawable;
      lastReadPageMarker.width = width;
      lastReadPageMarker.height = height;
      lastReadPageMarker.centerX = lastReadPageX;
      // The icon centre sits half its height above the marker bottom, which is markerBottomMargin
      // above the track centre.
      lastReadPageMarker.centerY = trackCenterY - markerBottomMargin
        - height / 2;
      lastReadPageMarker.computeClickBox();
    }
  }

  private void computeBookmarkMarkers() {
    // Markers are built in list order and each new one is compared only with the last added
    // marker, so merging happens between neighbours in that order.
    if (bookmarkDrawable != null && bookmarkGroupDrawable != null &&
      bookmarkListViewModel != null) {
      int width = bookmarkDrawable.getIntrinsicWidth();
      int height = bookmarkDrawable.getIntrinsicHeight();
      int offsetX = width >= 0 ? width / 2 : 1;
      int offsetY = height >= 0 ? height / 2 : 1;
      bookmarkDrawable.setBounds(-offsetX, -offsetY, offsetX, offsetY);
      int widthGroup = bookmarkGroupDrawable.getIntrinsicWidth();
      int heightGroup = bookmarkGroupDrawable.getIntrinsicHeight();
      int offsetXGroup = widthGroup >= 0 ? widthGroup / 2 : 1;
      int offsetYGroup = heightGroup >= 0 ? heightGroup / 2 : 1;
      bookmarkGroupDrawable.setBounds(-offsetXGroup, -offsetYGroup,
        offsetXGroup, offsetYGroup);

      ArrayList<BookmarkItem> bookmarkedPages = bookmarkListViewModel.
        getBookmarkItems();
      bookmarkMarkers = new ArrayList<>(bookmarkedPages.size());
      for (int i = 0; i < bookmarkedPages.size(); i++) {
        Integer currentBookmarkPage = bookmarkedPages.get(i).getPageNumber();
        Log.d(TAG, "currentBookmarkPage = " + currentBookmarkPage);
        // Items without a page number get no marker.
        if (currentBookmarkPage != null) {
          Marker lastMarker = null;
          int lastMarkerPosition = bookmarkMarkers.size();
          if (lastMarkerPosition > 0) {
            lastMarker = bookmarkMarkers.get(lastMarkerPosition - 1);
          }

          // Same formula as the page positions in onDraw; page 3 with 10 px padding and 100 px
          // spacing lands at 210.
          float posX = getPaddingLeft()
            + (currentBookmarkPage - 1) * pageSpacing;
          float centerY = trackCenterY - markerBottomMargin - height / 2;

          Marker currentMarker = new Marker();
          currentMarker.icon = bookmarkDrawable;
          currentMarker.bookmarkedPages.add(currentBookmarkPage);
          currentMarker.width = width;
          currentMarker.height = height;
          currentMarker.centerX = posX;
          currentMarker.centerY = centerY;
          currentMarker.computeClickBox();
          Log.d(TAG, currentMarker.toString());

          // Overlapping markers are merged into one group marker
          if (lastMarker != null && lastMarker.clickBox
            .intersect(currentMarker.clickBox)) {
            lastMarker.icon = bookmarkGroupDrawable;
            lastMarker.bookmarkedPages.add(currentBookmarkPage);
            lastMarker.width = widthGroup;
            lastMarker.height = heightGroup;
            // The group moves to the midpoint of its previous centre and the new bookmark; 210 and
            // 230 give 220, and a further overlapping bookmark at 240 gives 230.
            lastMarker.centerX = (lastMarker.centerX + posX) / 2;
            lastMarker.centerY = trackCenterY - markerBottomMargin
              - heightGroup / 2;
            lastMarker.computeClickBox();
          } else {
            bookmarkMarkers.add(currentMarker);
            lastMarker = currentMarker;
          }
          // Hides the last-read icon for this pass; the flag starts true again when
          // computeLastReadPageMarker creates a fresh marker.
          if (lastReadPageMarker != null && lastReadPageMarker.clickBox
            .intersect(lastMarker.clickBox)) {
            lastReadPageMarker.shouldDraw = false;
          }
        }
      }
      Log.d(TAG,
        "--------------------------------------------------------------------------------------------------------------------------------------------");
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A disabled slider ignores the touch entirely.
    if (!isEnabled()) {
      return false;
    }

    if (bookmarkMarkers != null && bookmarkClickedListener != null) {
      int x = Math.round(event.getX());
      int y = Math.round(event.getY());
      for (Marker markerRect : bookmarkMarkers) {
        // A touch inside a click box is consumed without reaching the seek bar, so the thumb does
        // not move; the listener hears only ACTION_DOWN, and later events in the box are
        // swallowed.
        if (markerRect.clickBox.contains(x, y)) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bookmarkClickedListener.onBookmarkClicked(markerRect
              .bookmarkedPages);
          }
          return true;
        }
      }
    }

    return super.onTouchEvent(event);
  }

  /**
   * Receives the pages of the clicked marker: one for a single bookmark, several for a group.
   */
  public interface BookmarkClickedListener {
    void onBookmarkClicked(List<Integer> pageNumber);
  }

  /**
   * Placement and hit area of one icon above the track; centerX and centerY are the icon centre.
   */
  private class Marker {

    float centerX;
    float centerY;
    int width;
    int height;
    List<Integer> bookmarkedPages;
    Drawable icon;
    Rect clickBox;
    boolean shouldDraw;

    public Marker() {
      bookmarkedPages = new ArrayList<>();
      clickBox = new Rect();
      shouldDraw = true;
    }

    void computeClickBox() {
      // Pads the icon by 13 dp in total, half on each side; a 24 px icon at density 2 gives a box
      // 24 + 26 = 50 px wide centred on centerX.
      float dim = 13 * getResources().getDisplayMetrics().density;
      float halfWidth = (width + dim) / 2;
      float halfHeight = (height + dim) / 2;
      int l, r, bot, t;
      l = Math.round(centerX - halfWidth);
      t = Math.round(centerY - halfHeight);
      r = Math.round(centerX + halfWidth);
      bot = Math.round(centerY + halfHeight);
      clickBox = new Rect(l, t, r, bot);
    }

    @Override
    public String toString() {
      return "Marker{" +
        "centerX=" + centerX +
        ", centerY=" + centerY +
        ", width=" + width +
        ", height=" + height +
        ", bookmarkedPages=" + bookmarkedPages +
        ", drawable=" + icon +
        ", clickBox=" + clickBox +
        ", draw=" + shouldDraw +
        '}';
    }
  }
}
