/*
 * Runs a text search over the native reader in an AsyncTask and turns each hit into a FindResult
 * with surrounding context text. The background loop walks consecutive pairs of boundary
 * locations, searching each span with find() until it is exhausted. Each hit is published to the
 * UI thread, where publishResult hands it to addResult. Cancellation is shared between
 * clearSearch, openResult and onCancelled: opening a hit while the search runs cancels the task
 * and highlights the hit only once the task has stopped. Each FindResult owns a copy of its range
 * and must be released once.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.os.AsyncTask;
import android.util.Log;

import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

public class ReaderTextSearch extends SearchReader<ReaderTextSearch.FindResult>
{
	private FindTask searchTask;
	
	public ReaderTextSearch(RMSDKReader reader)
	{
		super(reader);
	}
	
	@Override
	protected void clearSearch()
	{
		if (searchTask != null)
		{
			searchTask.cancel(true);
		}
	}
	
	@Override
	protected void startSearch()
	{
		searchTask = new FindTask();
		searchTask.execute();
	}
	
	@Override
	public void openResult(PageContent ps)
	{
		FindResult findResult = (FindResult)ps;
		// the content is expected to be a FindResult
		if (searchTask != null && !searchTask.isCancelled() && !searchTask.isFinished())
		{
			// Set the pending result and the flag before cancelling. onCancelled reads them once
			// the task has stopped, and then highlights the result.
			searchTask.pendingResult = findResult;
			searchTask.cancelRequested = true;
			clearSearch();
		}
		else
		{
			// search task finished, so we can just open the result now
			highlightResult(findResult);
		}
	}
	
	String getContextText(Location start, Location end, RMSDKWrapperCallbackParam contextPosition)
	{
		// Moves a content iterator defaultPageSize steps past the match end and maxPageSize steps
		// before its start to bound the context. It then reads the text from the match start to
		// the forward bound, which includes the match, and from the backward bound to the match
		// start.
		long iter = reader.getContentIterator(end);
		for (int i = 0; i < defaultPageSize; ++i)
			RMSDK_API.ci_moveNext(iter);
		Location contextEnd = Location.CreateFromNativeHandle(RMSDK_API.ci_getCurrentPosition(iter));
		if (iter != 0)
			RMSDK_API.ci_release(iter);
		
		iter = reader.getContentIterator(start);
		for (int i = 0; i < maxPageSize; ++i)
			RMSDK_API.ci_movePrevious(iter);
		Location contextStart = Location.CreateFromNativeHandle(RMSDK_API.ci_getCurrentPosition(iter));
		
		RMSDKWrapperCallbackParam param = new RMSDKWrapperCallbackParam();
		RMSDK_API.reader_getRangeText(reader.getNativeReaderHandle(), start.getHandle(), contextEnd.getHandle(), param);
		// Line breaks become spaces and whitespace runs become one space, so the offsets below
		// refer to the normalized text.
		String afterer = ((String)param.objectVal).replaceAll("\\r\\n|\\r|\\n", " ").replaceAll("\\s+", " ");
		
		param = new RMSDKWrapperCallbackParam();
		RMSDK_API.reader_getRangeText(reader.getNativeReaderHandle(), contextStart.getHandle(), start.getHandle(), param);
		String befor = ((String)param.objectVal).replaceAll("\\r\\n|\\r|\\n", " ").replaceAll("\\s+", " ");
		
		// The match begins right after the before-text and the joining space: a before-text "the
		// quick" of length 9 gives 10, where "brown" starts in "the quick brown...".
		contextPosition.longVal = befor.length() + 1;
		
		String result = befor + " " + afterer;
		
		RMSDK_API.ci_release(iter);
		contextEnd.release();
		contextStart.release();
		
		return result;
	}
	
	int advanceSearch()
	{
		int result = -1;
		if (hasMoreLocations())
		{
			// On entering a new span the search range is reset to the pair at locationIndex and
			// locationIndex + 1; otherwise find() continues from where the last hit ended.
			if (locationsDirty)
			{
				Location locationA = locations.get(locationIndex);
				Location locationB = locations.get(locationIndex + 1);
				
				Log.d("*********", "rangeStart: " + locationA.getPagePosition());
				Log.d("*********", "rangeEnd: " + locationB.getPagePosition());
				
				setRange(locationA, locationB);
				locationsDirty = false;
			}
			
			result = find();
			
			if (result <= 0) // didn't find anything because either reached the document end or the edge
			{//of the range
				// Any result of 0 or less moves on to the next pair and marks it for a range
				// reset.
				++locationIndex;
				locationsDirty = true;
			}
		}
		
		return result;
	}
	
	int find()
	{
		// An empty range with no search under way means this span is exhausted.
		boolean didNotMoveAtAll = pageRange.getStartLocation().compare(pageRange.getEndLocation()) == Location.Comparison.SAME;
		
		if (didNotMoveAtAll && !searchStarted)
		{
			return -1; // Reached end
		}
		
		RMSDKWrapperCallbackParam resultStart = new RMSDKWrapperCallbackParam();
		RMSDKWrapperCallbackParam resultEnd = new RMSDKWrapperCallbackParam();
		
		// findText returns 1 for a hit, with native start and end handles in the out parameters,
		// and 0 for no hit; any other value is logged as an error.
		int readerResult = reader.findText(query, pageRange.getStartLocation(), pageRange.getEndLocation(), Types.SEARCH_FLAGS.SF_WRAP.getNumVal(), resultStart, resultEnd);
		
		Log.d("*********", "mStringToFind: " + query);
		Log.d("*********", "getStartLocation: " + emptyRange.getStartLocation());
		Log.d("*********", "getEndLocation: " + emptyRange.getEndLocation());
		Log.d("*********", "readerResult: " + readerResult);
		
		
		if (readerResult == 1)
		{
			long startPosition = resultStart.longVal;
			long endPosition = resultEnd.longVal;
			// A zero handle leaves that end of emptyRange unchanged.
			if (startPosition != 0)
			{
				emptyRange.setStartLocation(startPosition);
			}
			if (endPosition != 0)
			{
				emptyRange.setEndLocation(endPosition);
			}
			
			// Advance the current location start for the next search iteration
			pageRange.setStartLocation(emptyRange.getEndLocation());
			searchStarted = false;
			return 1;
		}
		else if (readerResult == 0)
		{
			if (searchStarted)
			{
				return 0;
			}
			// With no search under way, a miss swaps the range to end..start and reports -1.
			setRange(pageRange.getEndLocation(), pageRange.getStartLocation());
		}
		else
		{
			Log.d("de.lorbevex.ekz.onleihe", "Warning: Unexpected error in findText");
		}
		
		return -1;
	}
	
	
	FindResult createFindResult(LocationRange iRange)
	{
		RMSDKWrapperCallbackParam contextPosition = new RMSDKWrapperCallbackParam();
		String context = getContextText(iRange.getStartLocation(), iRange.getEndLocation(), contextPosition);
		return new FindResult(iRange, context, (int)contextPosition.longVal, query.length());
	}
	
	
	void highlightResult(FindResult value)
	{
		// A null result, or one whose start or end is invalid, is ignored.
		if (value != null && value.mRange.getStartLocation().isValid() && value.mRange.getEndLocation().isValid())
		{
			// Only one selection highlight is kept: earlier ones are removed before the hit is
			// added, then the page is refreshed and navigated to the hit's start.
			reader.removeAllHighlights(Types.HIGHLIGHT_TYPE.HT_SELECTION);
			reader.addHighlight(Types.HIGHLIGHT_TYPE.HT_SELECTION, value.mRange);
			reader.setForcePageRefresh();
			reader.getReaderNavigation().navigateToLocation(value.mRange.getStartLocation());
		}
	}
	
	/**
	 * Container for storing the result of a single search hit. 
	 */
	static class FindResult implements PageContent
	{
		private final LocationRange mRange;
		private final String mText;
		private final int pageNumber;
		private final int mIndex;
		private final int textLength;
		private boolean valid = true;
		
		public FindResult(LocationRange iRange, String iText, int iIndex, int textLength)
		{
			this.mRange = iRange.copy();
			this.mText = iText;
			this.mIndex = iIndex;
			this.textLength = textLength;
			// Page numbers are 1-based, so a start page position of 4 yields 5.
			this.pageNumber = (int)this.mRange.getStartLocation().getPagePosition() + 1;
		}
		
		@Override
		public String getContent()
		{
			return mText;
		}
		
		@Override
		public int getHighlightStart()
		{
			return mIndex;
		}
		
		@Override
		public int getHighlightLength()
		{
			return textLength;
		}
		
		@Override
		public int getPageNumber()
		{
			return pageNumber;
		}
		
		@Override
		public void release()
		{
			// The flag turns a second release into a logged no-op, so the range is released only
			// once; finalize only logs when a result was never released.
			if (valid)
			{
				mRange.release();
				valid = false;
			}
			else
				Log.w("de.lorbevex.ekz.onleihe","FindResult released twice. Ignoring!");
		}
		
		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
			if (mRange != null && valid)
				Log.d("de.lorbevex.ekz.onleihe","FindResult leaks LocationRange!");
		}
	}
	
	class SearchState
	{
		boolean completed = false;
		boolean cancelled = false;
		
		public void setCancelled(boolean cancelled)
		{
			this.cancelled = cancelled;
		}
	}
	
	class FindTask extends AsyncTask<String, FindResult, String>
	{
		SearchState state = new SearchState();
		/**
		 * Set by openResult: the hit to highlight once the cancelled task has stopped.
		 */
		FindResult pendingResult;
		int resultCount = 0;
		boolean hasMatch = false;
		boolean keepGoing = true;
		boolean running = true;
		boolean cancelRequested = false;
		boolean finished = false;
		/**
		 * lastPublished is the last hit passed to publishProgress, lastDelivered the last one
		 * received on the UI thread. A difference when the task is cancelled means a hit was never
		 * delivered, and onCancelled releases it.
		 */
		FindResult lastPublished;
		FindResult lastDelivered;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			return doSearch(params);
		}
		
		@Override
		protected void onPostExecute(String value)
		{
			onSearchFinished(value);
		}
		
		@Override
		protected void onProgressUpdate(FindResult... values)
		{
			publishResult(values);
		}
		
		@Override
		protected void onCancelled(String value)
		{
			super.onCancelled(value);
			// A hit created while the task was being cancelled may never reach publishResult,
			// so it is freed here.
			if (lastPublished != null && lastPublished != lastDelivered)
				lastPublished.release();
			// highlight pending result, if any
			if (cancelRequested && pendingResult != null)
			{
				highlightResult(pendingResult);
				cancelRequested = false;
				pendingResult = null;
			}
		}
		
		public boolean isFinished()
		{
			return finished;
		}
		
		protected String doSearch(String... params)
		{
			// Boundary locations are rebuilt for each run before the loop reads them.
			rebuildLocations();
			finished = false;
			FindResult value = null;
			do
			{
				if (isCancelled())
				{
					running = false;
					// "-1" marks a cancelled search for onSearchFinished, which then skips
					// completeSearch.
					return "-1";
				}
				
				if (running)
				{
					// Holding the reader's monitor keeps the range update, native search and
					// context reads together against other code that locks the same reader.
					synchronized (reader)
					{
						hasMatch = advanceSearch() > 0;
						if (hasMatch)
						{
							value = createFindResult(emptyRange);
							Log.d("*********", "value 1:" + value.getContent());
						}
					}
				}
				// Looping continues after a hit or while spans remain. value keeps the last hit,
				// but it is only published when this pass matched.
				keepGoing = running && (hasMatch || hasMoreLocations());
				if (running && hasMatch)
				{
					Log.d("*********", "value content:" + value.getContent());
					lastPublished = value;
					publishProgress(value);
					++resultCount;
					Log.d("*********", "resultIndex:" + resultCount);
				}
			}
			while (keepGoing);
			
			state.setCancelled(true);
			return "";
		}
		
		protected void publishResult(FindResult... values)
		{
			super.onProgressUpdate(values);
			// Recorded before the cancellation check, so onCancelled does not release a hit this
			// method has already released or handed on.
			lastDelivered = values[0];
			
			// results arriving after cancellation are released instead of added
			if (isCancelled())
			{
				values[0].release();
				clearPendingItems(true);
				return;
			}
			
			addResult(values[0]);
		}
		
		protected void onSearchFinished(String value)
		{
			super.onPostExecute(value);
			// finished lets openResult highlight a hit directly instead of deferring to
			// onCancelled.
			finished = true;
			if (value.equals("-1"))
				return; // was cancelled, so don't need to treat as completed search.
			completeSearch();
		}
	}
}
