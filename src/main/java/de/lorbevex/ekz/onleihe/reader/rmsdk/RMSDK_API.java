package de.lorbevex.ekz.onleihe.reader.rmsdk;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.adobe.rmsdk.android.RMSDKWrapper;

import de.lorbevex.ekz.onleihe.reader.reader.ContentRange;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncMarker;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncResultHandler;
import de.lorbevex.ekz.onleihe.reader.utils.Matrix;
import de.lorbevex.ekz.onleihe.reader.utils.MulticastDelegate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RMSDK_API {

    // The native library RMSDKWrapper (Adobe RMSDK) is not available: each former native method
    // below forwards to the Java stand-in com.adobe.rmsdk.android.RMSDKWrapper (stubs/java), the
    // fewest changes that reach it (a native method can't have a Java body), so nothing is loaded.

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
    public static void  reader_setSurface(long handle, Bitmap map) { RMSDKWrapper.reader_setSurface(handle, map); }
    
    /**
     * Configures autoredraw
     * @param handle
     * @param autoRedraw - true if autoredraw should be on.
     */
    public static void  reader_setAutoRedrawState(long handle, boolean autoRedraw) { RMSDKWrapper.reader_setAutoRedrawState(handle, autoRedraw); }

    /**
     * Reads back the flag set by reader_setAutoRedrawState.
     */
    public static boolean reader_getAutoRedrawState(long handle) { return RMSDKWrapper.reader_getAutoRedrawState(handle); }

    /**
     * Changes the size of the paint surface
     * @param handle - the reader to touch
     * @param width 
     * @param height
     */
    public static void reader_resize(long handle,
    										int width,
    										int height) { RMSDKWrapper.reader_resize(handle, width, height); } 
    //end smartRender build commands
    
    //Location access
    /**
     * Increases the refcount of a SmartLibs Location handle 
     * 
     * @param handle - a handle
     */
    public static void location_addRef(long handle) { RMSDKWrapper.location_addRef(handle); }

    /**
     * Decrements the refcount, freeing it after it reaches zero.
     * 
     * @param location - a handle
     */
    public static void location_release(long location) { RMSDKWrapper.location_release(location); }

    /**
     * Returns the position of the page represented by the location on the
     * screen. Depending on the paging direction, it will be the left, right or
     * center. Refer to this as the page shade position. The corresponding
     * position on the screen will be returned. 0.0 denotes the upper left hand
     * corner, 1.0 stands for the lower right hand corner.
     */
    public static double  location_getPagePosition(long location) { return RMSDKWrapper.location_getPagePosition(location); }
    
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
    public static int          location_compare(long location1,
                                                        long location2,
                                                        RMSDKWrapperCallbackParam returnByRef) { return RMSDKWrapper.location_compare(location1, location2, returnByRef); }

    /**
     * Get the location's bookmark, if possible.
     */
    public static void  location_getBookmark(long handle, 
    											   RMSDKWrapperCallbackParam bookmark) { RMSDKWrapper.location_getBookmark(handle, bookmark); }
    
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
    public static void          reader_navigateToLocation(long reader,
    															  long location,
    															  int indication) { RMSDKWrapper.reader_navigateToLocation(reader, location, indication); }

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
   public static int  reader_create( String fileName,
		   								    int type,
		   								    AsyncResultHandler indexer) { return RMSDKWrapper.reader_create(fileName, type, indexer); }
   
    /**
    * Closes a reader returned by reader_create.
    * Parameters:
    * handle	-	a NSP handle for the reader object to be closed
    */
    public static void  reader_close(long handle) { RMSDKWrapper.reader_close(handle); }
    
    /**
    * Checks to see if the reader passed in is still usable. Should be called
    * before doing painting. 
    *
    * @param reader - the reader to validate
    * @return true if the reader appears to be good.
    */
    public static boolean reader_isValid(long reader) { return RMSDKWrapper.reader_isValid(reader); }
   
   /**
    *    Direction flags.
    *
    *    #define LAYOUT_DIRECTION_LTR           0
    *    #define LAYOUT_DIRECTION_RTL           1
    *    #define LAYOUT_DIRECTION_TTB           2
    *    #define LAYOUT_DIRECTION_BTT           3
    */
   public static int  reader_getPageProgressionDirection(long reader) { return RMSDKWrapper.reader_getPageProgressionDirection(reader); }

   /**
    * This function handles a mouse event created by events_createMouseEvent.
    */
   public static void          reader_handleEvent(long reader, long event) { RMSDKWrapper.reader_handleEvent(reader, event); }

   /**
    * This call forces a reader to paint onto its associated surface inside the
    * given viewport, relative to the upper left hand corner.
    *
    * @param heading - defines the heading mode.
    *        Possible ValuesActuals:	
    *        <br/>0 = normal flip to left, page to right 
    *        <br/> 1 = normal flip to right, page to left.
    */
   public static void  reader_paint(long reader,
    							int leftBackRef, 
    							int topBackRef, 
    							int rightBackRef, 
    							int bottomBackRef,
    						    int heading) { RMSDKWrapper.reader_paint(reader, leftBackRef, topBackRef, rightBackRef, bottomBackRef, heading); }

   /**
    * Sets the parent viewport so the reader can determine whether we are
    * overlapped or not.
    * @param paintEnabled - false if we should turn off painting to the
    *        surface prior to the next call to paint.
    */
   public static void  reader_setViewport(long reader, 
                                                 double left, 
                                                 double top, 
                                                 boolean paintEnabled,
                                                 int fixed) { RMSDKWrapper.reader_setViewport(reader, left, top, paintEnabled, fixed); }    

   public static void  reader_setMargins(long reader,
                                                double left,
                                                double top,
                                                double right,
                                                double bottom,
                                                int unit) { RMSDKWrapper.reader_setMargins(reader, left, top, right, bottom, unit); }
   
   /**
    * Sets a callback to issue asyncronous results indicating progress during
    * certain long-running calls. 
    */
   public static int  reader_setAsyncResultListener(AsyncMarker handler) { return RMSDKWrapper.reader_setAsyncResultListener(handler); }
   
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
   public static void reader_setFontSize(long reader,
                              int fontSize,
                              int overrideSpecifiedFontSize) { RMSDKWrapper.reader_setFontSize(reader, fontSize, overrideSpecifiedFontSize); }
   
   /**
    * Changes the environment transform of a reader to take a look at the screen
    * from some other view.
    */
   public static void reader_setEnvironmentMatrix(long reader,
                                    Matrix matrix) { RMSDKWrapper.reader_setEnvironmentMatrix(reader, matrix); }
   
   //used for converting coordinates to reader coordinates. 
   public static boolean          reader_getNavigationMatrix(long reader,Matrix outMatrix) { return RMSDKWrapper.reader_getNavigationMatrix(reader, outMatrix); }   
   /**
    * Counterpart of reader_getNavigationMatrix, which fills outMatrix rather than returning a
    * matrix.
    */
   public static void          reader_setNavigationMatrix(long reader, Matrix matrix) { RMSDKWrapper.reader_setNavigationMatrix(reader, matrix); }   
   
   /**
    * Results are written into width and height, not returned.
    */
   public static void              reader_getNaturalSize(long reader,
   															   RMSDKWrapperCallbackParam width,
   															   RMSDKWrapperCallbackParam height) { RMSDKWrapper.reader_getNaturalSize(reader, width, height); }
   
   public static long                 reader_hitTest(long reader, 
                                                   double x, 
                                                   double y,
                                                   int navigate) { return RMSDKWrapper.reader_hitTest(reader, x, y, navigate); }
   public static void	reader_getBoxesByLocationUpdate(long reader, 
			   											long location, 
			   											double zoomLevel, 
			   											double perspective,			   								
			   											boolean includeHyphens) { RMSDKWrapper.reader_getBoxesByLocationUpdate(reader, location, zoomLevel, perspective, includeHyphens); }
   
   /**
    * The name is written into deviceName. The getters below that take a RMSDKWrapperCallbackParam
    * return their value the same way.
    */
   public static void  device_getDeviceName(long device, RMSDKWrapperCallbackParam deviceName) { RMSDKWrapper.device_getDeviceName(device, deviceName); }
   public static void  partition_getRootURL(long partition, RMSDKWrapperCallbackParam rootName) { RMSDKWrapper.partition_getRootURL(partition, rootName); }
   
   public static void  partition_getPartitionType(long partition, 
    												  	 RMSDKWrapperCallbackParam partitionType) { RMSDKWrapper.partition_getPartitionType(partition, partitionType); }

   public static void  partition_getPartitionName(long partition, 
                                           RMSDKWrapperCallbackParam partitionName) { RMSDKWrapper.partition_getPartitionName(partition, partitionName); }
   
   public static void partition_getDocumentFolderURL(long partition, 
                                            RMSDKWrapperCallbackParam sourceStr) { RMSDKWrapper.partition_getDocumentFolderURL(partition, sourceStr); }
   
   public static boolean library_isLoaded(long library) { return RMSDKWrapper.library_isLoaded(library); }
   
   /**
    * Pair the returned list handle with recordList_release.
    */
   public static long library_getRecordList(long library) { return RMSDKWrapper.library_getRecordList(library); }
   
   /**
    * index should lie between 0 and recordList_getLength(list) minus one.
    */
   public static long recordList_getRecord(long list, int index) { return RMSDKWrapper.recordList_getRecord(list, index); }
   
   public static int recordList_getLength(long list) { return RMSDKWrapper.recordList_getLength(list); }

   public static void recordList_release(long list) { RMSDKWrapper.recordList_release(list); }
   
   public static long partition_loadLibrary(long partition) { return RMSDKWrapper.partition_loadLibrary(partition); }
   
   public static int library_removeRecord(long library, long record) { return RMSDKWrapper.library_removeRecord(library, record); }
   
   public static long partition_getDevice(long partition) { return RMSDKWrapper.partition_getDevice(partition); }
   
   public static void record_getMetadata(long record, 
										  String key, 
										  RMSDKWrapperCallbackParam value) { RMSDKWrapper.record_getMetadata(record, key, value); }

   public static void record_setMetaData(long record, Types.RECORD_TYPE type) { RMSDKWrapper.record_setMetaData(record, type); }

   public static void record_setMetaDataWithReader(long record, long reader) { RMSDKWrapper.record_setMetaDataWithReader(record, reader); }
   
   public static long device_getPartition(long partition, int button) { return RMSDKWrapper.device_getPartition(partition, button); }
   
   public static void device_getDeviceType(long partition, 
   									 RMSDKWrapperCallbackParam deviceType) { RMSDKWrapper.device_getDeviceType(partition, deviceType); }
   
   /**
    * Each addRef needs exactly one matching record_release. RMSDKEventManager pairs them to keep
    * LIBRARY_RECORD_ADDED payloads alive until its listeners have run.
    */
   public static void record_addRef(long record) { RMSDKWrapper.record_addRef(record); }

   public static void record_release(long record) { RMSDKWrapper.record_release(record); }
   
   public static void deviceProvider_getIdentifier(long deviceProvider, 
							 RMSDKWrapperCallbackParam deviceIdentifier) { RMSDKWrapper.deviceProvider_getIdentifier(deviceProvider, deviceIdentifier); }
   
   public static long deviceProvider_getDevice(long deviceProvider, int index) { return RMSDKWrapper.deviceProvider_getDevice(deviceProvider, index); }
   
   public static long deviceProvider_getProvider(int type) { return RMSDKWrapper.deviceProvider_getProvider(type); }
   
   public static void record_getLastReadBookmark(long record,
		   		   								RMSDKWrapperCallbackParam lastReadBookmark) { RMSDKWrapper.record_getLastReadBookmark(record, lastReadBookmark); }

   public static void record_setLastReadBookmark(long record, String lastReadBookmark) { RMSDKWrapper.record_setLastReadBookmark(record, lastReadBookmark); }
   
   public static int record_getCreationTime(long record, 
					   RMSDKWrapperCallbackParam creationTime) { return RMSDKWrapper.record_getCreationTime(record, creationTime); }
   
   public static int record_getExpirationTime(long record, RMSDKWrapperCallbackParam expirationTime) { return RMSDKWrapper.record_getExpirationTime(record, expirationTime); }
   
   public static void record_getContentURL(long record, RMSDKWrapperCallbackParam contentUrl) { RMSDKWrapper.record_getContentURL(record, contentUrl); }
   
   public static int record_getLastReadTime(long record, RMSDKWrapperCallbackParam lastReadTime) { return RMSDKWrapper.record_getLastReadTime(record, lastReadTime); }
   
   public static void record_getAnnotationURL(long record, RMSDKWrapperCallbackParam annotationUrl) { RMSDKWrapper.record_getAnnotationURL(record, annotationUrl); }
   
   public static int   reader_getPageCount(long reader) { return RMSDKWrapper.reader_getPageCount(reader); }
   
   //Page navigation
   public static int   reader_prevPage(long reader) { return RMSDKWrapper.reader_prevPage(reader); }
   
   public static int   reader_nextPage(long reader) { return RMSDKWrapper.reader_nextPage(reader); }

	//Table of contents / navigation
	public static long reader_getNavigationItemRootByType(long reader,
	 						  int tocType) { return RMSDKWrapper.reader_getNavigationItemRootByType(reader, tocType); }

	/**
	 * Bounds the internalId passed to tocItem_getSubItem.
	 */
	public static int tocItem_getSubItemCount(long handle) { return RMSDKWrapper.tocItem_getSubItemCount(handle); }

	public static long tocItem_getSubItem(long handle, int internalId) { return RMSDKWrapper.tocItem_getSubItem(handle, internalId); }

	public static long tocItem_getLocation(long handle) { return RMSDKWrapper.tocItem_getLocation(handle); }

	public static void tocItem_release(long handle) { RMSDKWrapper.tocItem_release(handle); }

	public static void tocItem_getTitle(long handle,
	   								RMSDKWrapperCallbackParam title) { RMSDKWrapper.tocItem_getTitle(handle, title); }
	
	public static long reader_getLocationByPosition(long reader, double position) { return RMSDKWrapper.reader_getLocationByPosition(reader, position); }

	public static long reader_getLocationByBookmark(long reader, String bookmark) { return RMSDKWrapper.reader_getLocationByBookmark(reader, bookmark); }

	public static void reader_getPageNameByPosition(long reader,
														double position,
														RMSDKWrapperCallbackParam pageName) { RMSDKWrapper.reader_getPageNameByPosition(reader, position, pageName); }
	
	public static void  reader_navigateToPagePosition(long reader, double position, int alignment) { RMSDKWrapper.reader_navigateToPagePosition(reader, position, alignment); }

	public static void  reader_navigateToBookmark(long reader, String bookmark) { RMSDKWrapper.reader_navigateToBookmark(reader, bookmark); }
	
	public static long  reader_getScreenBeginning(long reader) { return RMSDKWrapper.reader_getScreenBeginning(reader); }
	
	public static long  reader_getScreenEnd(long reader) { return RMSDKWrapper.reader_getScreenEnd(reader); }
	
	/**
	 * The text comes back in outText, not as the result.
	 */
	public static int   reader_getRangeText(long reader, 
												   long firstLocation, 
												   long secondLocation, 
												   RMSDKWrapperCallbackParam outText) { return RMSDKWrapper.reader_getRangeText(reader, firstLocation, secondLocation, outText); }
	
	public static long  reader_getDocStart(long reader) { return RMSDKWrapper.reader_getDocStart(reader); }
	
	public static long  reader_getDocEnd(long reader) { return RMSDKWrapper.reader_getDocEnd(reader); }
	
   public static void          reader_getVersionInfo(RMSDKWrapperCallbackParam versionInfo) { RMSDKWrapper.reader_getVersionInfo(versionInfo); }
   
   public static int   rmsdk_init(byte[] licenseData) { return RMSDKWrapper.rmsdk_init(licenseData); }
   public static void    rmsdk_setProperty(String propertyName,String value) { RMSDKWrapper.rmsdk_setProperty(propertyName, value); }
   
	/**
	 * The grabber points come back through the six out parameters.
	 */
	public static boolean  reader_getGrabberHandles(long reader,
			   									       long fromLocation,
			   									       long toLocation,
			   									       RMSDKWrapperCallbackParam retFromPoint,
			   									       RMSDKWrapperCallbackParam retFromTop,
			   									       RMSDKWrapperCallbackParam retFromBottom,
			   									       RMSDKWrapperCallbackParam retToPoint,
			   									       RMSDKWrapperCallbackParam retToTop,
			   									       RMSDKWrapperCallbackParam retToBottom) { return RMSDKWrapper.reader_getGrabberHandles(reader, fromLocation, toLocation, retFromPoint, retFromTop, retFromBottom, retToPoint, retToTop, retToBottom); }
	
	public static void  reader_removeAllHighlights(long reader, int locationId) { RMSDKWrapper.reader_removeAllHighlights(reader, locationId); } 
	
	/**
	 * The range's end locations come back in fromLocation and toLocation.
	 */
	public static void reader_getHighlightRange(long reader, 
								 					 int indexToRead, 
								 					 int listId,
								                     RMSDKWrapperCallbackParam fromLocation,
								                     RMSDKWrapperCallbackParam toLocation) { RMSDKWrapper.reader_getHighlightRange(reader, indexToRead, listId, fromLocation, toLocation); }
	
	/**
	 * Registers the manager that native events are reported to. It holds refs on page-info and
	 * record payloads until its listeners have run.
	 */
	public static void   rmsdk_setCallBack(RMSDKEventManager cb) { RMSDKWrapper.rmsdk_setCallBack(cb); }

	/**
	 * Each workflow create here has a matching release: fulfillment_releaseWorkflow,
	 * returnItem_releaseWorkflow and activations_releaseWorkflow.
	 */
	public static  long fulfillment_createWorkflow(MulticastDelegate delegate) { return RMSDKWrapper.fulfillment_createWorkflow(delegate); }
	
	public static  void	fulfillment_updateState(long state,
			   									       int errorState,
			   									       RMSDKWrapperCallbackParam param1,
			   									       RMSDKWrapperCallbackParam param2) { RMSDKWrapper.fulfillment_updateState(state, errorState, param1, param2); }
	
	public static  void  fulfillment_releaseWorkflow(long state) { RMSDKWrapper.fulfillment_releaseWorkflow(state); } 
	
	public static long returnItem_createWorkflow(MulticastDelegate delegate) { return RMSDKWrapper.returnItem_createWorkflow(delegate); } 
	
	public static void returnItem_startWorkflow(long itemToReturn, long state) { RMSDKWrapper.returnItem_startWorkflow(itemToReturn, state); } 

	public static void returnItem_releaseWorkflow(long flow) { RMSDKWrapper.returnItem_releaseWorkflow(flow); }
	
	public static void	fulfillment_startWorkflow(long state,
								      int step,
								      boolean lockCache,
								      boolean toSubfolder) { RMSDKWrapper.fulfillment_startWorkflow(state, step, lockCache, toSubfolder); }
	
	public static long	activations_createWorkflow(MulticastDelegate delegate) { return RMSDKWrapper.activations_createWorkflow(delegate); } 

	public static void	activations_releaseWorkflow(long flow) { RMSDKWrapper.activations_releaseWorkflow(flow); } 

	public static int    activations_getComputerActivationRecord(RMSDKWrapperCallbackParam strBuef) { return RMSDKWrapper.activations_getComputerActivationRecord(strBuef); }

	public static int	activations_eraseComputerActivations() { return RMSDKWrapper.activations_eraseComputerActivations(); } 
	
	public static void	activations_startWorkflow(long flow,
							int step) { RMSDKWrapper.activations_startWorkflow(flow, step); } 
	
	
	public static void	activations_updateState(long flow,
							int step,
							RMSDKWrapperCallbackParam activationRecords,
							RMSDKWrapperCallbackParam computerName) { RMSDKWrapper.activations_updateState(flow, step, activationRecords, computerName); } 
	
	public static int reader_addHighlight(long reader, int listID, long from,
				long to) { return RMSDKWrapper.reader_addHighlight(reader, listID, from, to); } 
	
	public static int reader_getHighlightCount(long reader, int listID) { return RMSDKWrapper.reader_getHighlightCount(reader, listID); } 

	public static void  reader_setHighlightColor(long reader, int listID, int highlightIndex, int newColor) { RMSDKWrapper.reader_setHighlightColor(reader, listID, highlightIndex, newColor); }

	public static int reader_isPasswordProtected(long reader) { return RMSDKWrapper.reader_isPasswordProtected(reader); }
	
	public static void  reader_removeHighlight(long reader, int listID, int index) { RMSDKWrapper.reader_removeHighlight(reader, listID, index); }   

	public static void  reader_setPagingMode(long reader, int mode) { RMSDKWrapper.reader_setPagingMode(reader, mode); }

	/* DRM delegate updates */

	public static void rights_release(long rightsObject) { RMSDKWrapper.rights_release(rightsObject); }

	/**
	 * Match bounds come back in firstOutRange and lastOutRange.
	 */
	public static int reader_findText(long reader, long from, long to,
				int options, String inStr, RMSDKWrapperCallbackParam firstOutRange,
				RMSDKWrapperCallbackParam lastOutRange) { return RMSDKWrapper.reader_findText(reader, from, to, options, inStr, firstOutRange, lastOutRange); } 

	/**
	 * The list handle arrives in outResultList and is freed with reader_releaseSearchList.
	 */
	public static int reader_findAllText(long reader, long from, long to,
				int options, String findString,
				RMSDKWrapperCallbackParam outResultList) { return RMSDKWrapper.reader_findAllText(reader, from, to, options, findString, outResultList); } 
	
	public static int reader_releaseSearchList(long searchResultList) { return RMSDKWrapper.reader_releaseSearchList(searchResultList); } 

	public static int reader_getSearchListLength(long searchResultList) { return RMSDKWrapper.reader_getSearchListLength(searchResultList); } 
	
	/**
	 * i should lie below reader_getSearchListLength for the same list.
	 */
	public static long reader_getSearchResultByIndex(long searchResultList,
				int i) { return RMSDKWrapper.reader_getSearchResultByIndex(searchResultList, i); } 

	public static int reader_selectSearchResult(long reader, long searchResult) { return RMSDKWrapper.reader_selectSearchResult(reader, searchResult); } 

	public static int reader_releaseSearchResult(long searchResult) { return RMSDKWrapper.reader_releaseSearchResult(searchResult); }
	
	public static int reader_firstPage(long reader) { return RMSDKWrapper.reader_firstPage(reader); }
	
	public static int reader_isAtBeginning(long reader) { return RMSDKWrapper.reader_isAtBeginning(reader); } 

	public static int reader_isAtEnd(long reader) { return RMSDKWrapper.reader_isAtEnd(reader); }

	/**
	 * Hit-tests a screen position relative to the reader's representation and
	 * selects the text there.
	 */
	public static boolean reader_hitTestAndSelectText(long reader, double x, double y, int highlightControl,
				RMSDKWrapperCallbackParam ir_selectedTextHandle,
				RMSDKWrapperCallbackParam ir_locationHandle, boolean grabberDragged) { return RMSDKWrapper.reader_hitTestAndSelectText(reader, x, y, highlightControl, ir_selectedTextHandle, ir_locationHandle, grabberDragged); }

	public static void reader_updateScreenAnnotations(long reader, ContentRange[] annotationLocationArray) { RMSDKWrapper.reader_updateScreenAnnotations(reader, annotationLocationArray); }

	public static String reader_getSearchResultContext(long searchResult) { return RMSDKWrapper.reader_getSearchResultContext(searchResult); }

	public static int reader_getSearchResultPageNumber(long resultHandle) { return RMSDKWrapper.reader_getSearchResultPageNumber(resultHandle); } 
	
	public static int reader_getSearchResultMatchIndex(long searchResult) { return RMSDKWrapper.reader_getSearchResultMatchIndex(searchResult); }
	
	public static int reader_getSearchResultMatchLength(long searchResult) { return RMSDKWrapper.reader_getSearchResultMatchLength(searchResult); } 

	//content iterators
	public static long reader_getContentIterator(long reader, long initialPosition) { return RMSDKWrapper.reader_getContentIterator(reader, initialPosition); }
	
	/**
	 * Frees an iterator from reader_getContentIterator. Do not use the handle after this call.
	 */
	public static void  ci_release(long iterator) { RMSDKWrapper.ci_release(iterator); } 
	public static long  ci_getCurrentPosition(long iterator) { return RMSDKWrapper.ci_getCurrentPosition(iterator); }
	public static void  ci_moveNext(long iterator) { RMSDKWrapper.ci_moveNext(iterator); } 
	public static void  ci_movePrevious(long iterator) { RMSDKWrapper.ci_movePrevious(iterator); } 

	/**
	 * Pass the handle to reader_handleEvent, then free it with events_releaseEvent.
	 */
	public static long events_createMouseEvent(int type, int x, int y,
	   									  int button, int mods) { return RMSDKWrapper.events_createMouseEvent(type, x, y, button, mods); }
	
	public static void events_releaseEvent(long event) { RMSDKWrapper.events_releaseEvent(event); } 

	/**
	 * Counted reference on the pages-info handle delivered as RMSDK_p2 with
	 * READER_REPORT_CURRENT_PAGES_INFO. Each addRef needs one cpi_release.
	 */
	public static void cpi_addRef(long cpi) { RMSDKWrapper.cpi_addRef(cpi); }

	public static void cpi_release(long cpi) { RMSDKWrapper.cpi_release(cpi); } 

	public static int reader_setWebView(long reader, WebView webView) { return RMSDKWrapper.reader_setWebView(reader, webView); }

	public static void record_setPrivateData(long record, String handler, String key, String value) { RMSDKWrapper.record_setPrivateData(record, handler, key, value); } 

	public static void record_getPrivateData(long record, String handler, String key, RMSDKWrapperCallbackParam outValue) { RMSDKWrapper.record_getPrivateData(record, handler, key, outValue); }


	public static void reader_showPageNumbers(long reader, 
													boolean showPageNumbers) { RMSDKWrapper.reader_showPageNumbers(reader, showPageNumbers); }

	public static void reader_allowExternalLinks(long reader, boolean allowLinks) { RMSDKWrapper.reader_allowExternalLinks(reader, allowLinks); }

	/**
	 * Reads from a pages-info handle, which stays valid inside a listener only while
	 * RMSDKEventManager still holds its ref.
	 */
	public static int cpi_getTotalPageCount  (long pagesParam) { return RMSDKWrapper.cpi_getTotalPageCount(pagesParam); }


	/**
	 * Resets the reader's unit-per-inch value that is used for viewport-based
	 * scaling of content to a new number.  0 means use default, which is the physical DPI.
	 */
	public static void reader_setUnitsPerInch(long reader, double unitsPerInch) { RMSDKWrapper.reader_setUnitsPerInch(reader, unitsPerInch); }
	
	/**
	 * The box comes back in outBox, not as the result.
	 */
	public static int   reader_getRangeBox(long reader, 
			   										long firstSelectedLocation, 
			   										long secondSelectedLocation,
			   										double[] outBox) { return RMSDKWrapper.reader_getRangeBox(reader, firstSelectedLocation, secondSelectedLocation, outBox); }
	
    }
