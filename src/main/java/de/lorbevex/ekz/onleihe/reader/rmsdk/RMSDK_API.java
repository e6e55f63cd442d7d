package de.lorbevex.ekz.onleihe.reader.rmsdk;

import android.graphics.Bitmap;
import android.webkit.WebView;

import de.lorbevex.ekz.onleihe.reader.reader.ContentRange;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncMarker;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncResultHandler;
import de.lorbevex.ekz.onleihe.reader.utils.Matrix;
import de.lorbevex.ekz.onleihe.reader.utils.MulticastDelegate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RMSDK_API {

    static {
    	 // Runs once at class load. If the library cannot load, class initialization fails and no
    	 // method here is usable.
    	 System.loadLibrary("RMSDKWrapper"); 
    }

    private static ExecutorService executor = null;

    /**
     * Created lazily under the class lock. It has a single thread, so submitted tasks run one at a
     * time in submission order.
     */
    public synchronized static ExecutorService getExecutor() {
        if (null == executor) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }
    
    //SmartRender build commands
    /**
     * Sets a surface for the reader to paint to.
     * @param handle - the numeric handle of the reader
     * @param map - a bitmap to paint to
     */
    public static native void  reader_setSurface(long handle, Bitmap map);
    
    /**
     * Configures autoredraw
     * @param handle
     * @param autoRedraw - true if autoredraw should be on.
     */
    public static native void  reader_setAutoRedrawState(long handle, boolean autoRedraw);

    /**
     * Reads back the flag set by reader_setAutoRedrawState.
     */
    public static native boolean reader_getAutoRedrawState(long handle);

    /**
     * Changes the size of the paint surface
     * @param handle - the reader to touch
     * @param width 
     * @param height
     */
    public static native void reader_resize(long handle,
    										int width,
    										int height); 
    //end smartRender build commands
    
    //Location access
    /**
     * Increases the refcount of a SmartLibs Location handle 
     * 
     * @param handle - a handle
     */
    public static native void location_addRef(long handle);

    /**
     * Decrements the refcount, freeing it after it reaches zero.
     * 
     * @param location - a handle
     */
    public static native void location_release(long location);

    /**
     * Returns the position of the page represented by the location on the
     * screen. Depending on the paging direction, it will be the left, right or
     * center. Refer to this as the page shade position. The corresponding
     * position on the screen will be returned. 0.0 denotes the upper left hand
     * corner, 1.0 stands for the lower right hand corner.
     */
    public static native double  location_getPagePosition(long location);
    
    /**
     * Compares two locations, returns an integer less than, equal to, or greater
     * than zero if location1 is before location2, location 1 equals location2, 
     * or location1 is after location2, respectively.
     *
     * If either of the two handles are invalid, an integer greater than zero
     * shall be returned.
     *
     * Equality within this function is defined differently, as it only takes 
     * handles into account, which means that two different handles pointing to
     * the same location will be different.
     */
    public static native int          location_compare(long location1,
                                                        long location2,
                                                        RMSDKWrapperCallbackParam returnByRef);

    /**
     * Get the location's bookmark, if possible.
     */
    public static native void  location_getBookmark(long handle, 
    											   RMSDKWrapperCallbackParam bookmark);
    
    /**
     * Resotres the view to the location, indicating how the location is related
     * to the view.
     *
     * #define location_navTop                 0x0000
     * #define location_navVcenter             0x0010
     * #define location_navBottom              0x0020
     *
     * #define location_navLeft                0x0
     * #define location_navHCenter             0x0001
     * #define location_navRight               0x0002
     */
    public static native void          reader_navigateToLocation(long reader,
    															  long location,
    															  int indication);

   // end location access
    
    /**
    * Opens a reader for a particular file name. The type is used to determine
    * which reader handles the file.
    *
    * @param fileName - the full name of a file to load.
    * @param type - the type of file to load
    * @return a NSP handle for the reader object, -1 if no reader can be
    *		  found that can load the file, or other negative value if
    *		  default load failed.
    */
   public static native int  reader_create( String fileName,
		   								    int type,
		   								    AsyncResultHandler indexer);
   
    /**
    * Closes a reader returned by reader_create.
    * Parameters:
    * handle	-	a NSP handle for the reader object to be closed
    */
    public static native void  reader_close(long handle);
    
    /**
    * Checks to see if the reader passed in is still usable. Should be called
    * before doing painting. 
    *
    * @param reader - the reader to validate
    * @return true if the reader appears to be good.
    */
    public static native boolean reader_isValid(long reader);
   
   /**
    *    Direction flags.
    *
    *    #define LAYOUT_DIRECTION_LTR           0
    *    #define LAYOUT_DIRECTION_RTL           1
    *    #define LAYOUT_DIRECTION_TTB           2
    *    #define LAYOUT_DIRECTION_BTT           3
    */
   public static native int  reader_getPageProgressionDirection(long reader);

   /**
    * This function handles a mouse event created by events_createMouseEvent.
    */
   public static native void          reader_handleEvent(long reader, long event);

   /**
    * This call forces a reader to paint onto its associated surface inside the
    * given viewport, relative to the upper left hand corner.
    *
    * @param heading - defines the heading mode.
    *        Possible ValuesActuals:	
    *        <br/>0 = normal flip to left, page to right 
    *        <br/> 1 = normal flip to right, page to left.
    */
   public static native void  reader_paint(long reader,
    							int leftBackRef, 
    							int topBackRef, 
    							int rightBackRef, 
    							int bottomBackRef,
    						    int heading);

   /**
    * Sets the parent viewport so the reader can determine whether we are
    * overlapped or not.
    * @param paintEnabled - false if we should turn off painting to the
    *        surface prior to the next call to paint.
    */
   public static native void  reader_setViewport(long reader, 
                                                 double left, 
                                                 double top, 
                                                 boolean paintEnabled,
                                                 int fixed);    

   public static native void  reader_setMargins(long reader,
                                                double left,
                                                double top,
                                                double right,
                                                double bottom,
                                                int unit);
   
   /**
    * Sets a callback to issue asyncronous results indicating progress during
    * certain long-running calls. 
    */
   public static native int  reader_setAsyncResultListener(AsyncMarker handler);
   
   /**
    *  Gives the library a default font size, and whether it should
    *  override requests for specific sizes.  Zero indicates that it shouldn't
    *  force a JPP set font size. Resets
    *  to no default after being closed and opened. If fontSize is zero,
    *  overriding is ignored.
    *
    * @param fontSize - the font size that will be the initial font size.
    * @param overrideSpecifiedFontSize - whether we should user the font size,
    *                  requested in the HTML or ignore it altogether.
    *
    */
   public static native void reader_setFontSize(long reader,
                              int fontSize,
                              int overrideSpecifiedFontSize);
   
   /**
    * Changes the environment transform of a reader to take a look at the screen
    * from some other view.
    */
   public static native void reader_setEnvironmentMatrix(long reader,
                                    Matrix matrix);
   
   //used for converting coordinates to reader coordinates. 
   public static native boolean          reader_getNavigationMatrix(long reader,Matrix outMatrix);   
   /**
    * Counterpart of reader_getNavigationMatrix, which fills outMatrix rather than returning a
    * matrix.
    */
   public static native void          reader_setNavigationMatrix(long reader, Matrix matrix);   
   
   /**
    * Results are written into width and height, not returned.
    */
   public static native void              reader_getNaturalSize(long reader,
   															   RMSDKWrapperCallbackParam width,
   															   RMSDKWrapperCallbackParam height);
   
   public static native long                 reader_hitTest(long reader, 
                                                   double x, 
                                                   double y,
                                                   int navigate);
   public static native void	reader_getBoxesByLocationUpdate(long reader, 
			   											long location, 
			   											double zoomLevel, 
			   											double perspective,			   								
			   											boolean includeHyphens);
   
   /**
    * The name is written into deviceName. The getters below that take a RMSDKWrapperCallbackParam
    * return their value the same way.
    */
   public static native void  device_getDeviceName(long device, RMSDKWrapperCallbackParam deviceName);
   public static native void  partition_getRootURL(long partition, RMSDKWrapperCallbackParam rootName);
   
   public static native void  partition_getPartitionType(long partition, 
    												  	 RMSDKWrapperCallbackParam partitionType);

   public static native void  partition_getPartitionName(long partition, 
                                           RMSDKWrapperCallbackParam partitionName);
   
   public static native void partition_getDocumentFolderURL(long partition, 
                                            RMSDKWrapperCallbackParam sourceStr);
   
   public static native boolean library_isLoaded(long library);
   
   /**
    * Pair the returned list handle with recordList_release.
    */
   public static native long library_getRecordList(long library);
   
   /**
    * index should lie between 0 and recordList_getLength(list) minus one.
    */
   public static native long recordList_getRecord(long list, int index);
   
   public static native int recordList_getLength(long list);

   public static native void recordList_release(long list);
   
   public static native long partition_loadLibrary(long partition);
   
   public static native int library_removeRecord(long library, long record);
   
   public static native long partition_getDevice(long partition);
   
   public static native void record_getMetadata(long record, 
										  String key, 
										  RMSDKWrapperCallbackParam value);

   public static native void record_setMetaData(long record, Types.RECORD_TYPE type);

   public static native void record_setMetaDataWithReader(long record, long reader);
   
   public static native long device_getPartition(long partition, int button);
   
   public static native void device_getDeviceType(long partition, 
   									 RMSDKWrapperCallbackParam deviceType);
   
   /**
    * Each addRef needs exactly one matching record_release. RMSDKEventManager pairs them to keep
    * LIBRARY_RECORD_ADDED payloads alive until its listeners have run.
    */
   public static native void record_addRef(long record);

   public static native void record_release(long record);
   
   public static native void deviceProvider_getIdentifier(long deviceProvider, 
							 RMSDKWrapperCallbackParam deviceIdentifier);
   
   public static native long deviceProvider_getDevice(long deviceProvider, int index);
   
   public static native long deviceProvider_getProvider(int type);
   
   public static native void record_getLastReadBookmark(long record,
		   		   								RMSDKWrapperCallbackParam lastReadBookmark);

   public static native void record_setLastReadBookmark(long record, String lastReadBookmark);
   
   public static native int record_getCreationTime(long record, 
					   RMSDKWrapperCallbackParam creationTime);
   
   public static native int record_getExpirationTime(long record, RMSDKWrapperCallbackParam expirationTime);
   
   public static native void record_getContentURL(long record, RMSDKWrapperCallbackParam contentUrl);
   
   public static native int record_getLastReadTime(long record, RMSDKWrapperCallbackParam lastReadTime);
   
   public static native void record_getAnnotationURL(long record, RMSDKWrapperCallbackParam annotationUrl);
   
   public static native int   reader_getPageCount(long reader);
   
   //Page navigation
   public static native int   reader_prevPage(long reader);
   
   public static native int   reader_nextPage(long reader);

	//Table of contents / navigation
	public static native long reader_getNavigationItemRootByType(long reader,
	 						  int tocType);

	/**
	 * Bounds the internalId passed to tocItem_getSubItem.
	 */
	public static native int tocItem_getSubItemCount(long handle);

	public static native long tocItem_getSubItem(long handle, int internalId);

	public static native long tocItem_getLocation(long handle);

	public static native void tocItem_release(long handle);

	public static native void tocItem_getTitle(long handle,
	   								RMSDKWrapperCallbackParam title);
	
	public static native long reader_getLocationByPosition(long reader, double position);

	public static native long reader_getLocationByBookmark(long reader, String bookmark);

	public static native void reader_getPageNameByPosition(long reader,
														double position,
														RMSDKWrapperCallbackParam pageName);
	
	public static native void  reader_navigateToPagePosition(long reader, double position, int alignment);

	public static native void  reader_navigateToBookmark(long reader, String bookmark);
	
	public static native long  reader_getScreenBeginning(long reader);
	
	public static native long  reader_getScreenEnd(long reader);
	
	/**
	 * The text comes back in outText, not as the result.
	 */
	public static native int   reader_getRangeText(long reader, 
												   long firstLocation, 
												   long secondLocation, 
												   RMSDKWrapperCallbackParam outText);
	
	public static native long  reader_getDocStart(long reader);
	
	public static native long  reader_getDocEnd(long reader);
	
   public static native void          reader_getVersionInfo(RMSDKWrapperCallbackParam versionInfo);
   
   public static native int   rmsdk_init(byte[] licenseData);
   public static native void    rmsdk_setProperty(String propertyName,String value);
   
	/**
	 * The grabber points come back through the six out parameters.
	 */
	public static native boolean  reader_getGrabberHandles(long reader,
			   									       long fromLocation,
			   									       long toLocation,
			   									       RMSDKWrapperCallbackParam retFromPoint,
			   									       RMSDKWrapperCallbackParam retFromTop,
			   									       RMSDKWrapperCallbackParam retFromBottom,
			   									       RMSDKWrapperCallbackParam retToPoint,
			   									       RMSDKWrapperCallbackParam retToTop,
			   									       RMSDKWrapperCallbackParam retToBottom);
	
	public static native void  reader_removeAllHighlights(long reader, int locationId); 
	
	/**
	 * The range's end locations come back in fromLocation and toLocation.
	 */
	public static native void reader_getHighlightRange(long reader, 
								 					 int indexToRead, 
								 					 int listId,
								                     RMSDKWrapperCallbackParam fromLocation,
								                     RMSDKWrapperCallbackParam toLocation);
	
	/**
	 * Registers the manager that native events are reported to. It holds refs on page-info and
	 * record payloads until its listeners have run.
	 */
	public static native void   rmsdk_setCallBack(RMSDKEventManager cb);

	/**
	 * Each workflow create here has a matching release: fulfillment_releaseWorkflow,
	 * returnItem_releaseWorkflow and activations_releaseWorkflow.
	 */
	public static native  long fulfillment_createWorkflow(MulticastDelegate delegate);
	
	public static native  void	fulfillment_updateState(long state,
			   									       int errorState,
			   									       RMSDKWrapperCallbackParam param1,
			   									       RMSDKWrapperCallbackParam param2);
	
	public static native  void  fulfillment_releaseWorkflow(long state); 
	
	public static native long returnItem_createWorkflow(MulticastDelegate delegate); 
	
	public static native void returnItem_startWorkflow(long itemToReturn, long state); 

	public static native void returnItem_releaseWorkflow(long flow);
	
	public static native void	fulfillment_startWorkflow(long state,
								      int step,
								      boolean lockCache,
								      boolean toSubfolder);
	
	public static native long	activations_createWorkflow(MulticastDelegate delegate); 

	public static native void	activations_releaseWorkflow(long flow); 

	public static native int    activations_getComputerActivationRecord(RMSDKWrapperCallbackParam strBuef);

	public static native int	activations_eraseComputerActivations(); 
	
	public static native void	activations_startWorkflow(long flow,
							int step); 
	
	
	public static native void	activations_updateState(long flow,
							int step,
							RMSDKWrapperCallbackParam activationRecords,
							RMSDKWrapperCallbackParam computerName); 
	
	public static native int reader_addHighlight(long reader, int listID, long from,
				long to); 
	
	public static native int reader_getHighlightCount(long reader, int listID); 

	public static native void  reader_setHighlightColor(long reader, int listID, int highlightIndex, int newColor);

	public static native int reader_isPasswordProtected(long reader);
	
	public static native void  reader_removeHighlight(long reader, int listID, int index);   

	public static native void  reader_setPagingMode(long reader, int mode);

	/* DRM delegate updates */

	public static native void rights_release(long rightsObject);

	/**
	 * Match bounds come back in firstOutRange and lastOutRange.
	 */
	public static native int reader_findText(long reader, long from, long to,
				int options, String inStr, RMSDKWrapperCallbackParam firstOutRange,
				RMSDKWrapperCallbackParam lastOutRange); 

	/**
	 * The list handle arrives in outResultList and is freed with reader_releaseSearchList.
	 */
	public static native int reader_findAllText(long reader, long from, long to,
				int options, String findString,
				RMSDKWrapperCallbackParam outResultList); 
	
	public static native int reader_releaseSearchList(long searchResultList); 

	public native static int reader_getSearchListLength(long searchResultList); 
	
	/**
	 * i should lie below reader_getSearchListLength for the same list.
	 */
	public static native long reader_getSearchResultByIndex(long searchResultList,
				int i); 

	public static native int reader_selectSearchResult(long reader, long searchResult); 

	public static native int reader_releaseSearchResult(long searchResult);
	
	public static native int reader_firstPage(long reader);
	
	public static native int reader_isAtBeginning(long reader); 

	public static native int reader_isAtEnd(long reader);

	/**
	 * Hit-tests a screen position relative to the reader's representation and
	 * selects the text there.
	 */
	public static native boolean reader_hitTestAndSelectText(long reader, double x, double y, int highlightControl,
				RMSDKWrapperCallbackParam ir_selectedTextHandle,
				RMSDKWrapperCallbackParam ir_locationHandle, boolean grabberDragged);

	public static native void reader_updateScreenAnnotations(long reader, ContentRange[] annotationLocationArray);

	public static native String reader_getSearchResultContext(long searchResult);

	public static native int reader_getSearchResultPageNumber(long resultHandle); 
	
	public static native int reader_getSearchResultMatchIndex(long searchResult);
	
	public static native int reader_getSearchResultMatchLength(long searchResult); 

	//content iterators
	public static native long reader_getContentIterator(long reader, long initialPosition);
	
	/**
	 * Frees an iterator from reader_getContentIterator. Do not use the handle after this call.
	 */
	public static native void  ci_release(long iterator); 
	public static native long  ci_getCurrentPosition(long iterator);
	public static native void  ci_moveNext(long iterator); 
	public static native void  ci_movePrevious(long iterator); 

	/**
	 * Pass the handle to reader_handleEvent, then free it with events_releaseEvent.
	 */
	public static native long events_createMouseEvent(int type, int x, int y,
	   									  int button, int mods);
	
	public static native void events_releaseEvent(long event); 

	/**
	 * Counted reference on the pages-info handle delivered as RMSDK_p2 with
	 * READER_REPORT_CURRENT_PAGES_INFO. Each addRef needs one cpi_release.
	 */
	public static native void cpi_addRef(long cpi);

	public static native void cpi_release(long cpi); 

	public static native int reader_setWebView(long reader, WebView webView);

	public static native void record_setPrivateData(long record, String handler, String key, String value); 

	public static native void record_getPrivateData(long record, String handler, String key, RMSDKWrapperCallbackParam outValue);


	public static native void reader_showPageNumbers(long reader, 
													boolean showPageNumbers);

	public static native void reader_allowExternalLinks(long reader, boolean allowLinks);

	/**
	 * Reads from a pages-info handle, which stays valid inside a listener only while
	 * RMSDKEventManager still holds its ref.
	 */
	public native static int cpi_getTotalPageCount  (long pagesParam);


	/**
	 * Resets the reader's unit-per-inch value that is used for viewport-based
	 * scaling of content to a new number.  0 means use default, which is the physical DPI.
	 */
	public static native void reader_setUnitsPerInch(long reader, double unitsPerInch);
	
	/**
	 * The box comes back in outBox, not as the result.
	 */
	public static native int   reader_getRangeBox(long reader, 
			   										long firstSelectedLocation, 
			   										long secondSelectedLocation,
			   										double[] outBox);
	
    }
