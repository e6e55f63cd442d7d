/*
 * Answers bookmark and annotation queries about what the reader currently shows. It holds the
 * reader only weakly, so each method that needs the reader first checks that it still exists and
 * otherwise logs and returns false, null or an empty list. The view is taken as the reader's start
 * and end locations. Bookmark lists passed in are expected in BookmarkItem's natural order,
 * because getBookmarksOnCurrentPage binary-searches them and both list scans can stop early at an
 * item past the view. getAnnotationsAt chains a text hit test, getAnnotationsInView and
 * compareBookmark to find the annotation under a document coordinate.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.util.Log;

import de.lorbevex.ekz.onleihe.reader.reader.Location.Comparison;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReaderBookmarkAdapter
{
	
	/**
	 * Weak, so the adapter never keeps the reader alive; get() may return null at any later call.
	 */
	private WeakReference<ReaderBase> readerRef;
	
	/** Constructor */
	public ReaderBookmarkAdapter(ReaderBase reader)
	{
		this.readerRef = new WeakReference<ReaderBase>(reader);
	}
	
	public void close()
	{
	}
	
	public boolean hasBookmarksOnCurrentPage(List<BookmarkItem> bookmarkData)
	{
		ArrayList<BookmarkItem> bookmarks = null;
		// An empty list returns false without building and releasing a probe bookmark.
		if (bookmarkData.size() > 0)
		{
			bookmarks = getBookmarksOnCurrentPage(bookmarkData);
		}
		return (bookmarks != null) && (bookmarks.size() > 0);
	}
	
	public boolean isBookmarkOnCurrentPage(BookmarkItem bookmark)
	{
		ReaderBase reader = readerRef.get();
		if (reader == null || !reader.isLoaded())
		{
			Log.e("de.lorbevex.ekz.onleihe", "ReaderBookmarkAdapter.bookmarkIsOnCurrentPage(): Reader not ready yet!!");
			return false;
		}
		Location firstViewLocation = reader.getNavigationController().getStartLocation();
		Location lastViewLocation = reader.getNavigationController().getEndLocation();
		
		boolean result = false;
		if (bookmark.isBookmark() && bookmark.hasValidRange())
		{
			// A PDF view shows one page, so a bookmark counts only when its start equals the
			// view's first location exactly. Any record type other than PDF or EPUB leaves result
			// false.
			if (reader.getRecType().equals(Types.RECORD_TYPE.PDF))
			{
				if (bookmark.getStartLocation().compare(firstViewLocation) == Comparison.SAME)
				{
					result = true;
				}
			}
			else if (reader.getRecType().equals(Types.RECORD_TYPE.EPUB))
			{
				// ASCEND reads as "before", so the start must lie in the half-open span from the
				// first view location up to the last one; a start equal to the last location
				// fails.
				Location beginLocation = bookmark.getStartLocation();
				result = (beginLocation.compare(firstViewLocation) != Comparison.ASCEND)
						&& (beginLocation.compare(lastViewLocation) == Comparison.ASCEND);
			}
		}
		return result;
	}
	
	public BookmarkItem createBookmarkOnCurrentPage()
	{
		ReaderBase reader = readerRef.get();
		if (reader == null)
		{
			Log.e("de.lorbevex.ekz.onleihe", "ReaderBookmarkAdapter.createBookmarkOnCurrentPage(): Invalid reader.");
			return null;
		}
		Location pageLocation = reader.getNavigationController().getStartLocation();
		// The bookmark is anchored at the first visible location; getBookmarksOnCurrentPage
		// releases the one it creates as a probe.
		return BookmarkItem.create(pageLocation);
	}
	
	public ArrayList<BookmarkItem> getBookmarksOnCurrentPage(List<BookmarkItem> bookmarkData)
	{
		ArrayList<BookmarkItem> result = new ArrayList<BookmarkItem>();
		BookmarkItem probe = createBookmarkOnCurrentPage();
		if (probe == null)
		{
			return result;
		}
		// Requires bookmarkData sorted by BookmarkItem's ordering. A miss returns -(insertion
		// point) - 1, so for example -3 becomes index 2, where the probe would be inserted.
		int insertPosition = Collections.binarySearch(bookmarkData, probe);
		if (insertPosition < 0)
		{
			insertPosition = -insertPosition - 1;
		}
		// Collects consecutive bookmarks from that index and stops at the first one off the page,
		// so only sorted input guarantees that no later match is missed.
		for (int i = insertPosition; i < bookmarkData.size(); ++i)
		{
			BookmarkItem bookmark = bookmarkData.get(i);
			if (isBookmarkOnCurrentPage(bookmark))
			{
				result.add(bookmark);
			}
			else
			{
				break;
			}
		}
		probe.release();
		return result;
	}
	
	public ArrayList<BookmarkItem> getAnnotationsInView(List<BookmarkItem> bookmarkData)
	{
		ReaderBase reader = readerRef.get();
		if (reader == null || !reader.isLoaded())
		{
			Log.e("de.lorbevex.ekz.onleihe", "ReaderBookmarkAdapter.createBookmarkOnCurrentPage(): Reader is not ready yet!!.");
			return new ArrayList<BookmarkItem>();
		}
		
		ArrayList<BookmarkItem> result = new ArrayList<BookmarkItem>();
		
		Location pageStartLoc = reader.getReaderNavigation().getStartLocation();
		Location pageEndLoc = reader.getReaderNavigation().getEndLocation();
		
		// skip bookmarks that end before the view starts
		int iStart = 0;
		while (iStart < bookmarkData.size())
		{
			BookmarkItem item = bookmarkData.get(iStart);
			
			// Skips leading items whose end comes before the view start. The skip stops at the
			// first item that doesn't, so every item after it is checked.
			if (item.getEndLocation().compare(pageStartLoc) == Comparison.ASCEND)
				++iStart;
			else
				break;
		}
		// break once bookmarks are ouside of view
		for (int i = iStart; i < bookmarkData.size(); ++i)
		{
			BookmarkItem item = bookmarkData.get(i);
			if (item.isAnnotation())
			{
				Location itemStart = item.getStartLocation();
				Location itemEnd = item.getEndLocation();
				
				boolean beginsBeforeView = itemStart.compare(pageStartLoc) == Comparison.ASCEND;
				boolean endsInOrAfterView = false;
				boolean endsAfterView = false;
				boolean beginsInOrBeforeView = false;
				boolean beginsInView = false;
				
				// An annotation starting before the view is kept when it ends at or after the view
				// start. Any other annotation is kept when its start is not after the view end,
				// and one starting after the view end stops the loop. Non-annotation items are
				// passed over without ending it.
				if (beginsBeforeView)
				{
					endsInOrAfterView = itemEnd.compare(pageStartLoc) != Comparison.ASCEND;
					endsAfterView = false;
				}
				else
				{
					endsAfterView = itemStart.compare(pageEndLoc) == Comparison.DESCEND;
					beginsInOrBeforeView = !endsAfterView;
					beginsInView = beginsInOrBeforeView;
				}
				
				if (endsInOrAfterView || beginsInView)
					result.add(item);
				else if (endsAfterView)
					break;
			}
		}
		return result; // { bookmarks with notes that are between start and end }
	}
	
	public BookmarkItem createAnnotation(LocationRange range)
	{
		ReaderBase reader = readerRef.get();
		if (reader == null)
		{
			Log.e("de.lorbevex.ekz.onleihe", "ReaderBookmarkAdapter.createAnnotationWithRangeText(): Invalid reader.");
			return null;
		}
		BookmarkItem item = BookmarkItem.createAnnotation(range);
		
		item.setDateText(item.getDateText());
		
		String rangeText = reader.getRangeText(range);
		// Runs of whitespace, line breaks included, collapse to one space and the ends are
		// trimmed, e.g. "a\n  b " becomes "a b".
		rangeText = rangeText.replaceAll("\\s+", " ").trim();
		item.setNoteText(rangeText);
		
		return item;
	}
	
	public Comparison compareBookmark(BookmarkItem bookmarkItem, Location loc)
	{
		ReaderBase reader = readerRef.get();
		if (reader == null)
		{
			Log.e("de.lorbevex.ekz.onleihe", "ReaderBookmarkAdapter.compareLocationWithBookmark(): Invalid reader.");
			return null;
		}
		// Returns SAME when loc lies between the bookmark's start and end, ends included. When the
		// start comparison gives neither ASCEND nor SAME, that value is returned as is, e.g.
		// DESCEND for a start after loc. ASCEND comes back when the end lies before loc, INVALID
		// for an invalid start or end, and null when the reader is gone.
		Comparison result = Comparison.INVALID;
		Location loc2 = bookmarkItem.getStartLocation();
		
		if (!loc2.isValid())
			return Comparison.INVALID;
		
		Comparison startAfterLoc = loc2.compare(loc);
		if ((startAfterLoc == Comparison.ASCEND) || (startAfterLoc == Comparison.SAME))
		{
			// Item covers the coordinate or loc is at the end of the bookmark range: maybe the cursor coordinate lies one pixel within the annotation range
			loc2 = bookmarkItem.getEndLocation();
			if (!loc2.isValid())
				return Comparison.INVALID;
			
			Comparison endAfterLoc = loc2.compare(loc);
			if ((endAfterLoc == Comparison.DESCEND) || (endAfterLoc == Comparison.SAME))
			{
				result = Comparison.SAME;
			}
			else
			{
				result = endAfterLoc;
			}
		}
		else
		{
			result = startAfterLoc;
		}
		
		return result;
	}
	
	List<BookmarkItem> getAnnotationsAt(double docX, double docY)
	{
		ReaderBase reader = readerRef.get();
		if (reader == null)
		{
			Log.e("de.lorbevex.ekz.onleihe", "ReaderBookmarkAdapter.getAnnotatoinsByCoordinate(): Invalid reader.");
			return null;
		}
		// A tap outside text gives an invalid location; each return path after this releases
		// hitLocation.
		Location hitLocation = reader.hitTestForText(docX, docY, false);
		if (!hitLocation.isValid())
		{
			hitLocation.release();
			return null;
		}
		List<BookmarkItem> bookmarks = reader.getBookmarkAdapter().getAnnotationsInView(reader.getRecord().getBookmarks());
		
		if (bookmarks != null && bookmarks.size() > 0)
		{
			List<BookmarkItem> result = new ArrayList<BookmarkItem>();
			for (BookmarkItem item : bookmarks)
			{
				// At most one annotation is returned. When none contains the hit the list is empty
				// rather than null; null means no reader, no text hit or no annotation in view.
				if (compareBookmark(item, hitLocation) == Comparison.SAME)
				{
					result.add(item);
					break; // only return the first matching annotation
				}
			}
			hitLocation.release();
			return result;
		}
		
		hitLocation.release();
		return null;
	}
}
