/*
 * Creates a reader for a licensed record in two asynchronous hops. The native reader_create
 * reports back through an AsyncResultHandler, and the result is decoded there. A view and the
 * matching ReaderBase subclass are then built on the activity's UI thread, and a further posted
 * step finishes setup and hands the reader to readerCreatedHandler. The native reader type chooses
 * between a page view and a web view. On success the new reader is registered as the listener for
 * later asynchronous native results.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import de.lorbevex.ekz.onleihe.reader.reader.ui.TouchablePageView;
import de.lorbevex.ekz.onleihe.reader.reader.ui.ReaderWebView;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types.READER_TYPE;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types.RECORD_TYPE;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types.RET_CODE;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncResult;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncResultHandler;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.ReaderCreateCallback;

public class ReaderFactory
{
	
	public static void createReader(String licensePath, RECORD_TYPE recordType, final Activity parentActivity,
			final ReaderCreateCallback readerCreatedHandler)
	{
		RMSDK_API.reader_create(licensePath, recordType.getNumVal(), new AsyncResultHandler()
		{
			/*
			 * Implementation of the async callback
			 */
			public void handleAsyncResult(AsyncResult result)
			{
				// Return and reader type codes are mapped by enum ordinal, so the native numbering
				// must match the declaration order of RET_CODE and READER_TYPE; an out-of-range
				// code throws inside this callback.
				RET_CODE retCode = RET_CODE.values()[(int)result.getReturnValue().longVal];
				
				if (retCode.equals(RET_CODE.SUCCESS))
				{
					// On success the out parameters come in a fixed order: native handle, reader
					// type, page count, then the natural width and height.
					final RMSDKWrapperCallbackParam readerHandleOut = result.getOutParams().get(0);
					final RMSDKWrapperCallbackParam returnTypeOut = result.getOutParams().get(1);
					final RMSDKWrapperCallbackParam pageCountOut = result.getOutParams().get(2);
					final RMSDKWrapperCallbackParam reflowableWidthOut = result.getOutParams().get(3);
					final RMSDKWrapperCallbackParam reflowableHeightOut = result.getOutParams().get(4);
					
					final long readerHandle = readerHandleOut.longVal;
					final READER_TYPE readerType = READER_TYPE.values()[(int)returnTypeOut.longVal];
					
					// Views are built inside runOnUiThread because Android views belong to the UI
					// thread.
					parentActivity.runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							//switch between different rendering apis
							ReaderBase rmsdkReader = null;
							switch (readerType)
							{
								case RMSDK: {
									// Init the page view used by epub2 reader or pdf reader
									switch (recordType)
									{
										case PDF: {
											// Create the pdf reader and attach it to the page view
											TouchablePageView pdfPageView = new TouchablePageView(parentActivity, true);
											rmsdkReader = new PdfReader(readerHandle, parentActivity, pdfPageView);
										}
										break;
										case EPUB2:
										case EPUB: {
											TouchablePageView epubPageView = new TouchablePageView(parentActivity, false);
											rmsdkReader = new Epub2Reader(readerHandle, parentActivity, epubPageView);
										}
										break;
									}
								}
								break;
								case READIUM: {
									ReaderWebView webView = new ReaderWebView(parentActivity);
									webView.getSettings().setJavaScriptEnabled(true);
									webView.getSettings().setDomStorageEnabled(true);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
									{
									}
									
									// The web view is attached to the native reader before a
									// ReadiumReader is built. On a non-success code the native
									// handle is closed and the code is reported with a null
									// reader.
									int webViewResult = RMSDK_API.reader_setWebView(readerHandle, webView);
									if (webViewResult == RET_CODE.SUCCESS.getNumVal())
									{
										rmsdkReader = new ReadiumReader(readerHandle, parentActivity, webView);
									}
									else
									{
										RMSDK_API.reader_close(readerHandle);
										readerCreatedHandler.handleReaderCreate(RET_CODE.values()[webViewResult], null,
												"Error setting web view");
									}
								}
								break;
							}
							
							// A rejected WebView is closed and reported above; otherwise, with no
							// reader created, readerCreatedHandler is not called.
							if (rmsdkReader == null)
								return;
							
							final ReaderBase created = rmsdkReader;
							// Created on the UI thread, this Handler posts to that thread's queue,
							// so the setup below runs after the current run() returns rather than
							// inside it.
							final Handler handler = new Handler();
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									//perform any task on UI thread
									try
									{
										// Page count and natural size are set, and the reader is
										// registered for asynchronous results, before
										// readerCreatedHandler sees it. An exception here is only
										// printed, so the handler then receives no call.
										created.getReaderNavigation().setPageCount((int)pageCountOut.longVal);
										created.setNaturalSize((int)reflowableWidthOut.longVal, (int)reflowableHeightOut.longVal);
										RMSDK_API.reader_setAsyncResultListener(created);
										readerCreatedHandler.handleReaderCreate(retCode, created, "");
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
								}
							});
						}
					});
				}
				else
				{
					// On failure the first out parameter carries the native error message, which
					// reaches the handler together with a null reader.
					final RMSDKWrapperCallbackParam param = result.getOutParams().get(0);
					Log.e("de.lorbevex.ekz.onleihe", "Error creating reader object" + " ERR_CODE:" + retCode + " Message:"
							+ param.getStringVal());
					
					parentActivity.runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							readerCreatedHandler.handleReaderCreate(retCode, null, param.getStringVal());
						}
					});
					
				}
				
			}
		});
	}
	
}
