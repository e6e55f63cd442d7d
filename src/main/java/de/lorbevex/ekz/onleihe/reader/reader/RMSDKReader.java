/*
 * Renders pages of a native RMSDK reader into an offscreen ARGB bitmap and manages text selection
 * on top of it. setViewport sizes that bitmap and binds it as the native surface. paint clears the
 * bitmap and asks the native side to draw, and on PAINTED_SURFACE a themed copy is posted to the
 * TouchablePageView. Long presses become native hit tests: WORD_SELECTED creates a TextSelection,
 * which draws translucent boxes into an overlay bitmap and, as handles are dragged, requests new
 * boxes that arrive as SELECTION_RANGE_AVAILABLE. Navigation, page-count and link events come
 * through handleEvent, and close recycles the bitmap on the view's thread.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ResourceIds;
import de.lorbevex.ekz.onleihe.reader.reader.ui.TouchablePageView;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.ReaderAsyncResult;
import de.lorbevex.ekz.onleihe.reader.utils.Point2D;
import de.lorbevex.ekz.onleihe.reader.utils.Size2D;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * {@link ReaderBase} implementation that uses the RMSDK.
 */
public abstract class RMSDKReader extends ReaderBase {

	/**
	 * Native render target bound by setViewport; null before the first viewport and again after
	 * close, and paint and PAINTED_SURFACE do nothing while it is null.
	 */
	private Bitmap mOffscreenBitmap;
	/**
	 * Theme kept by setReadingTheme; PAINTED_SURFACE uses it to transform the painted bitmap, so
	 * it must be set before the first paint result arrives.
	 */
	private ReadingTheme mCustomTheme = null;

	/**
	 * Area handed to reader_paint; setViewport fills it with left/top taken from mRect and
	 * right/bottom set to the viewport width and height.
	 */
	protected Rect mDrawRect = new Rect(0, 0, 0, 0);

	/**
	 * Colour the offscreen bitmap is erased to before each native paint, so areas the native side
	 * leaves undrawn show as white.
	 */
	final int mBitmapClearColor = Color.WHITE;

	protected de.lorbevex.ekz.onleihe.reader.reader.ui.TouchablePageView mContentView;

	protected RMSDKPageCache mRMSDKPageCache;

	private Canvas mOffScreenCanvas;

	/**
	 * The page cache is also stored in the base class's mCache field, so both refer to one cache
	 * object.
	 */
	RMSDKReader(final long handle, final Context context,
			final TouchablePageView view) {
		super(handle, context);
		this.mContentView = view;
		this.mRMSDKPageCache = new RMSDKPageCache(this);
		this.mCache = this.mRMSDKPageCache;
	}

	@Override
	public SearchReader getSearchHelper() {
		// A new search helper is built on every call; nothing is cached here.
		return new ReaderTextSearch(this);
	};

	/**
	 * @see de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#configureReader()
	 */
	@Override
	protected void configureReader() {
		super.configureReader();
	}

	/**
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#setReadingTheme(de.lorbevex
	 * .ekz.onleihe.reader.reader.ui.ReadingTheme)
	 */
	@Override
	public void setReadingTheme(final ReadingTheme theme) {
		super.setReadingTheme(theme);
		// Keeps the theme for getTheme and for transforming each painted page.
		this.mCustomTheme = theme;
	}

	/**
	 * Holds the one live selection: its native location range, the handle points shown by the
	 * view, and an overlay bitmap with translucent boxes that the view composites over the page.
	 */
	class TextSelection {
		/**
		 * One highlighted rectangle; marked is set while matching a new box list so unmarked boxes
		 * can be dropped.
		 */
		private class SelectionBox {
			Rect mRect;
			boolean marked = false;

			public SelectionBox(final Rect rect) {
				this.mRect = rect;
			}
		}

		LocationRange mRange;
		private Bitmap overlayBitmap;
		private Canvas overlayCanvas;
		private Paint highlightPaint;

		/**
		 * Minimum pixel distance a handle must move before moveHandles accepts the new points.
		 */
		final int snapDistance = 10;
		final int overlayAlpha = 60;
		private Point2D startPoint = new Point2D(0.0, 0.0);
		private Point2D endPoint = new Point2D(0.0, 0.0);

		private Point2D topLeft = new Point2D(0.0, 0.0);
		private Point2D bottomLeft = new Point2D(0.0, 0.0);
		private Point2D topRight = new Point2D(0.0, 0.0);
		private Point2D bottomRight = new Point2D(0.0, 0.0);

		/**
		 * Set after the first updateBoxes call, which the constructor makes.
		 */
		boolean boxesBuilt = false;

		/**
		 * Toggled by each swapHandles call; it tells dragHandle which end the finger is now
		 * moving.
		 */
		private boolean swapped = false;

		/**
		 * boxes are already drawn on the overlay; pendingBoxes collects boxes to draw in the
		 * current updateBoxes pass.
		 */
		private ArrayList<SelectionBox> boxes = new ArrayList<SelectionBox>();
		private ArrayList<SelectionBox> pendingBoxes = new ArrayList<SelectionBox>();

		/**
		 * Last drawn box; its height serves as the line height in isReversed.
		 */
		private Rect lastBox = new Rect();

		/**
		 * selectedBoxes is a flat array of left, top, right, bottom groups and must hold at least
		 * one group. The first box's top-left becomes the start handle and its bottom-right the
		 * end handle. mOffscreenBitmap must already exist, because the overlay is sized from it.
		 */
		TextSelection(final long startLocation, final long endLocation,
				final int[] selectedBoxes) {
			this.mRange = new LocationRange(startLocation, endLocation);
			this.startPoint.set(selectedBoxes[0], selectedBoxes[1]);
			this.endPoint.set(selectedBoxes[2], selectedBoxes[3]);

			this.topLeft.set(this.startPoint);
			this.bottomLeft.set(this.startPoint);
			this.topRight.set(this.endPoint);
			this.bottomRight.set(this.endPoint);

			this.highlightPaint = new Paint();
			this.highlightPaint
					.setColor(RMSDKReader.this.mSelectionColor);
			// Alpha is on the 0 to 255 scale, so 60 keeps the highlight mostly transparent over
			// the text.
			this.highlightPaint.setAlpha(60);

			// create and initialize an overlay bitmap of the same size as the
			// offscreen bitmap
			this.overlayBitmap = Bitmap.createBitmap(
					RMSDKReader.this.mOffscreenBitmap.getWidth(),
					RMSDKReader.this.mOffscreenBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			// A new ARGB_8888 bitmap is cleared here to full transparency so only the drawn boxes
			// tint the page.
			clearOverlay();

			// create a canvas for the overlay
			this.overlayCanvas = new Canvas(this.overlayBitmap);

			// hand off the Bitmap to the view for compositing
			RMSDKReader.this.mContentView.setOverlayImage(this.overlayBitmap);

			// paint the new selection into the overlay Bitmap
			updateBoxes(selectedBoxes);
			// Order matters: the overlay is handed to the view before boxes are drawn, and
			// refreshOverlay then pushes the corner and handle points computed by updateBoxes.
			refreshOverlay();
		}

		/**
		 * Passes the same Point2D objects rather than copies, so the view reads whatever values
		 * they hold when the runnable runs on the UI thread.
		 */
		private void refreshOverlay() {
			((Activity) RMSDKReader.this.mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					RMSDKReader.this.mContentView.updateSelection(
							TextSelection.this.topLeft,
							TextSelection.this.bottomLeft,
							TextSelection.this.topRight,
							TextSelection.this.bottomRight,
							TextSelection.this.startPoint,
							TextSelection.this.endPoint);
				}
			});
		}

		/**
		 * Called with a fresh native result: the range handles are replaced first, then the
		 * overlay and handle points are rebuilt from the new boxes.
		 */
		void updateRange(final long startLocation, final long endLocation,
				final int[] selectedBoxes) {
			this.mRange.updateHandles(startLocation, endLocation);

			updateBoxes(selectedBoxes);
			refreshOverlay();
		}

		/**
		 * Unswapped, the dragged point replaces the end and the start stays put. After a swap the
		 * two ends have traded places, so the dragged point replaces the start instead.
		 */
		public void dragHandle(final Point2D point) {
			if (this.swapped) {
				moveHandles(point, this.endPoint);
			} else {
				moveHandles(this.startPoint, point);
			}
		}

		/**
		 * Compares each proposed point with the current one. If either moved at least
		 * snapDistance, both points are stored and the end that moved farther is flagged. For
		 * example, a start moved 3 px and an end moved 15 px flags only the end. A reversal then
		 * swaps the handles and inverts both flags.
		 */
		void moveHandles(final Point2D newStart, final Point2D newEnd) {

			final double startDistance = this.startPoint.distanceTo(newStart);
			final double endDistance = this.endPoint.distanceTo(newEnd);

			boolean startMoved = false;
			boolean endMoved = false;

			if (startDistance >= this.snapDistance
					|| endDistance >= this.snapDistance) {
				// one/both of the two ends can be moved so figure out which one
				// (if only one) is to be moved
				if (startDistance > endDistance) {
					startMoved = true;
				} else {
					endMoved = true;
				}

				this.startPoint.set(newStart);
				this.endPoint.set(newEnd);
			}

			if (isReversed(newStart, newEnd)) {
				swapHandles();

				// swap the booleans so we request the proper update below
				startMoved = !startMoved;
				endMoved = !endMoved;
			}

			// A moved start asks for boxes anchored at the range's end location; a moved end asks
			// for boxes anchored at the start location with the boomerang flag set. The result
			// arrives later as SELECTION_RANGE_AVAILABLE.
			if (startMoved) {
				RMSDKReader.this
						.getBoxesByLocationUpdate(this.mRange.getEndLocation(),
								newStart.x, newStart.y, false);

			}
			if (endMoved) {
				RMSDKReader.this.getBoxesByLocationUpdate(
						this.mRange.getStartLocation(), newEnd.x, newEnd.y,
						true);
			}
		}

		/**
		 * tmpPt keeps the old start values. endPoint is then replaced by that object rather than
		 * copied into, so the two points never share one object.
		 */
		private void swapHandles() {
			// swap the start and end points
			final Point2D tmpPt = new Point2D(0.0, 0.0);

			tmpPt.set(this.startPoint);
			this.startPoint.set(this.endPoint);
			this.endPoint = tmpPt;

			// swap the range locations
			this.mRange.swap();

			// The view and the range are swapped along with the points so all three agree on which
			// end is which; swapped records the change for dragHandle.
			RMSDKReader.this.mContentView.swapHandles();
			this.swapped = !this.swapped;
		}

		/**
		 * Reconciles the new box list with the drawn boxes and recomputes the selection corners.
		 * Boxes already drawn are marked and kept, and new ones are queued. When some old box is
		 * missing from the new list, the overlay is erased and every kept box is redrawn with the
		 * new ones. Otherwise only new boxes are painted over the existing overlay.
		 */
		private void updateBoxes(final int[] selectedBoxes) {
			final Point2D tl = new Point2D(0.0, 0.0);
			final Point2D bl = new Point2D(0.0, 0.0);
			final Point2D tr = new Point2D(0.0, 0.0);
			final Point2D br = new Point2D(0.0, 0.0);

			// reset marked for all boxes
			for (final SelectionBox b : this.boxes) {
				b.marked = false;
			}

			int matchingBoxCount = 0;

			// Steps four ints at a time; each group is one rectangle as left, top, right, bottom.
			for (int i = 0; i < selectedBoxes.length; i += 4) {
				// check if there's already an existing box that matches this
				// rect
				// we can clean up all the boxes that are not marked
				final int index = indexOfBox(selectedBoxes[i],
						selectedBoxes[i + 1], selectedBoxes[i + 2],
						selectedBoxes[i + 3]);

				if (index < 0) {
					this.pendingBoxes.add(new SelectionBox(new Rect(
							selectedBoxes[i], selectedBoxes[i + 1],
							selectedBoxes[i + 2], selectedBoxes[i + 3])));
				} else {
					this.boxes.get(index).marked = true;
					matchingBoxCount++;
				}

				// The first box seeds all four corners. Later boxes replace the left pair when
				// Point2D.isAfter puts the current top-left after the box's left-top, and replace
				// the right pair when the current top-right is not after the box's right-top.
				if (i == 0) {
					tl.set(selectedBoxes[i], selectedBoxes[i + 1]);
					bl.set(selectedBoxes[i], selectedBoxes[i + 3]);
					tr.set(selectedBoxes[i + 2], selectedBoxes[i + 1]);
					br.set(selectedBoxes[i + 2], selectedBoxes[i + 3]);
				} else {
					if (tl.isAfter(selectedBoxes[i], selectedBoxes[i + 1])) {
						tl.set(selectedBoxes[i], selectedBoxes[i + 1]);
						bl.set(selectedBoxes[i], selectedBoxes[i + 3]);
					}
					if (!tr.isAfter(selectedBoxes[i + 2], selectedBoxes[i + 1])) {
						tr.set(selectedBoxes[i + 2], selectedBoxes[i + 1]);
						br.set(selectedBoxes[i + 2], selectedBoxes[i + 3]);
					}
				}
			}
			this.topLeft.set(tl);
			this.bottomLeft.set(bl);
			this.topRight.set(tr);
			this.bottomRight.set(br);
			// remove any boxes that were not part of this new range
			if (matchingBoxCount < this.boxes.size()) {
				clearOverlay();

				for (final SelectionBox box : this.boxes) {
					if (!box.marked) {
						continue;
					}
					this.pendingBoxes.add(box);
				}

				this.boxes.clear();
			}

			// draw all pending boxes and add them to the list
			for (final SelectionBox box : this.pendingBoxes) {
				this.overlayCanvas.drawRect(box.mRect, this.highlightPaint);
				// Only boxes drawn in this pass update lastBox, so it keeps its old value when
				// nothing new is drawn.
				this.lastBox = box.mRect;
			}

			this.boxes.addAll(this.pendingBoxes);

			this.pendingBoxes.clear();
			((Activity) RMSDKReader.this.mContext)
					.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The view is switched back to drawing and refreshed on the UI thread
							// so the changed overlay becomes visible.
							RMSDKReader.this.mContentView.setWillNotDraw(false);
							RMSDKReader.this.mContentView.refresh();
						}
					});
			this.boxesBuilt = true;
		}

		/**
		 * Linear search for an exact rectangle match; returns -1 when no drawn box has all four
		 * edges equal.
		 */
		private int indexOfBox(final int left, final int top, final int right,
				final int bottom) {
			for (int index = 0; index < this.boxes.size(); index++) {
				if (matches(this.boxes.get(index), left, top, right, bottom)) {
					return index;
				}
			}
			return -1;
		}

		private boolean matches(final SelectionBox box, final int left,
				final int top, final int right, final int bottom) {
			return box.mRect.left == left && box.mRect.top == top
					&& box.mRect.right == right && box.mRect.bottom == bottom;
		}

		/**
		 * Check to see if the fingers are moving up or down to see if the
		 * selection changes direction.
		 */
		private boolean isReversed(final Point2D newStart, final Point2D newEnd) {
			// calculate the diff between the stationary point and the moving
			// point
			final double yDiff = newEnd.y - newStart.y;
			final double xDiff = newEnd.x - newStart.x;
			return yDiff < -this.lastBox.height()
					|| (yDiff >= 0.0 && yDiff < this.lastBox.height() && xDiff < 0.0);
		}

		void clearOverlay() {
			// Fully transparent, so only the page shows through.
			this.overlayBitmap.eraseColor(Color.TRANSPARENT);
		}

		/**
		 * Detaches the overlay from the view and releases the native range; callers clear the
		 * overlay first and then drop their reference.
		 */
		void release() {
			RMSDKReader.this.mContentView.setOverlayImage(null);
			this.mRange.release();
			this.overlayBitmap = null;
			this.overlayCanvas = null;
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			// Logs an error when a selection is collected while mRange is still set.
			if (this.mRange != null) {
				Log.e("de.lorbevex.ekz.onleihe",
						"TextSelection leaks LocationRange!");
			}
		}
	}

	/**
	 * At most one selection exists at a time; every path that replaces or ends it clears and
	 * releases the old one first.
	 */
	TextSelection mSelection;

	private ActionMode mActionMode;

	@Override
	public void handleAsyncResult(final ReaderAsyncResult result) {
		super.handleAsyncResult(result);
		if (this.mContext == null) {
			return;
		}
		// Results are ignored after close, and when the tag names the INITIALIZING state. A
		// non-zero tag is read as a LifecycleState ordinal, and tag 0 always passes.
		if ((this.mState != LifecycleState.CLOSED)
				&& ((result.mTag == 0) || (LifecycleState.values()[result.mTag] != LifecycleState.INITIALIZING))) {
			Log.v("TRACE", result.getReaderMsg().toString());
			switch (result.getReaderMsg()) {
				case WORD_SELECTED: {
					// Out-params are the start location, the end location and the flat int[] of
					// selection boxes. The old selection is cleared and released before the new
					// one installs its own overlay in the view.
					final ArrayList<RMSDKWrapperCallbackParam> outParams = result
							.getOutParams();
					if (this.mSelection != null) {
						this.mSelection.clearOverlay();
						this.mSelection.release();
					}
					this.mSelection = new TextSelection(
							outParams.get(0).longVal, outParams.get(1).longVal,
							(int[]) outParams.get(2).objectVal);
					((Activity) this.mContext).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							RMSDKReader.this.mActionMode = RMSDKReader.this.mContentView
									.startActionMode(null);
						}
					});
				}
					break;

				case PAINTED_SURFACE: {
					if (this.mOffscreenBitmap == null) {
						break;
					}
					// The themed copy goes to the view through runOnUiThread and then post, which
					// queues setImageBitmap behind work already waiting on the view's thread.
					final Bitmap painted = this.mCustomTheme
							.transformBitmap(this.mOffscreenBitmap);
					((Activity) this.mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							RMSDKReader.this.mContentView
									.post(new Runnable() {

										@Override
										public void run() {
											RMSDKReader.this.mContentView
													.setImageBitmap(painted);
										}
									});
						}
					});
					// The first painted page switches the activity to the reader view if it is not
					// shown yet; mContext is checked again because the runnable may run after
					// close.
					if (!((ReaderMainActivity) this.mContext)
							.isViewShown(ReaderMainActivity.ViewMode.READER_VIEW)) {
						((Activity) this.mContext).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (RMSDKReader.this.mContext != null) {
									((ReaderMainActivity) RMSDKReader.this.mContext)
											.showView(ReaderMainActivity.ViewMode.READER_VIEW);
								}
							}
						});
					}
					// The page position is truncated to an int for the page-changed notification.
					this.mReaderNavigation
							.notifyPageChanged(new ReaderNavigation.PageInfo(
									isFixedLayout(),
									(int) this.mReaderNavigation
											.getPagePosition()));
					if (this.mPaintListener != null) {
						this.mPaintListener.onContentFailed();
					}
				}
					break;
				case SELECTION_RANGE_AVAILABLE: {
					final ArrayList<RMSDKWrapperCallbackParam> outParams = result
							.getOutParams();
					// Selection boxes arrive in the same three out-params as WORD_SELECTED; the
					// result is dropped when no selection exists.
					final int[] selectedBoxes = (int[]) outParams.get(2).objectVal;
					if (this.mSelection != null) {
						this.mSelection
								.updateRange(outParams.get(0).longVal,
										outParams.get(1).longVal,
										selectedBoxes);
					}
				}
					break;
				case PAGE_CHANGED:
					paint();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#onClick(de.lorbevex.
	 * de.lorbevex.ekz.onleihe.reader.utils.Point2D)
	 */
	@Override
	public void onClick(final Point2D point) {
		super.onClick(point);
		// Synthesizes a native left-button click at the tapped point, passing the enum ordinals
		// and truncating the coordinates to ints.
		sendMouseEvent(Types.MouseEventType.MOUSE_CLICK.ordinal(),
				Types.MouseButtonType.LEFT.ordinal(),
				Types.ModifierFlags.MF_LEFT.ordinal(), (int) point.x, (int) point.y);
	}

	/**
	 * Start text selection only if not zoomed.
	 * 
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#onLongPress(de.lorbevex
	 * .ekz.onleihe.reader.utils.Point2D)
	 */
	@Override
	public boolean onLongPress(final Point2D point) {
		super.onLongPress(point);
		// While zoomed, a long press does not start a selection; the method returns false in both
		// cases.
		if (!isZoomed()) {

			hitTestForWord(point.x, point.y);
		}
		return false;
	}

	/**
	 * Drag the selection handle only if not zoomed.
	 * 
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#onLongPressDragged(de
	 * .lorbevex.ekz.onleihe.reader.utils.Point2D)
	 */
	@Override
	public void onLongPressDragged(final Point2D point) {
		super.onLongPressDragged(point);
		if (!isZoomed()) {
			onSelectionHandleDragged(point);
		}
	}

	/**
	 * Drops any current selection before asking the native side to hit-test and select at the
	 * point. A new TextSelection is built only when the WORD_SELECTED result is handled, not here.
	 */
	private void hitTestForWord(final double x, final double y) {

		if (this.mSelection != null) {
			this.mSelection.clearOverlay();
			this.mSelection.release();
			this.mSelection = null;
		}
		RMSDK_API.reader_hitTestAndSelectText(this.mNativeReaderHandle, x, y,
				(int) this.mReaderNavigation.getPagePosition(), null, null,
				true);
	}

	private void getBoxesByLocationUpdate(final Location location,
			final double x, final double y, final boolean boomerang) {
		// Native request that recomputes boxes from a fixed location to the point (x, y); the
		// boxes arrive later through handleAsyncResult.
		RMSDK_API.reader_getBoxesByLocationUpdate(this.mNativeReaderHandle,
				location.getHandle(), x, y, boomerang);
	}

	/**
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#onSelectionChanged(de
	 * .lorbevex.ekz.onleihe.reader.utils.Point2D,
	 * de.lorbevex.ekz.onleihe.reader.utils.Point2D)
	 */
	@Override
	public boolean onSelectionChanged(final Point2D start, final Point2D end) {
		if (this.mSelection != null) {
			this.mSelection.moveHandles(start, end);
		}
		return false;
	}

	public boolean onSelectionHandleDragged(final Point2D position) {
		if (this.mSelection != null) {
			this.mSelection.dragHandle(position);
		}
		return false;
	}

	private void sendMouseEvent(final int event, final int button,
			final int modifier, final int x, final int y) {
		// A zero handle means no native reader, so no event is created. Each created event is
		// released right after the reader handles it.
		if (this.mNativeReaderHandle != 0) {
			final long theEvent = RMSDK_API.events_createMouseEvent(event,
					button, modifier, x, y);
			RMSDK_API.reader_handleEvent(this.mNativeReaderHandle, theEvent);
			RMSDK_API.events_releaseEvent(theEvent);
		}

	}

	private boolean getGrabberHandles(final Location location,
			final Location endLocation,
			final RMSDKWrapperCallbackParam selectionHandle1X,
			final RMSDKWrapperCallbackParam selectionHandle1Y,
			final RMSDKWrapperCallbackParam selectionHandle1Height,
			final RMSDKWrapperCallbackParam selectionHandle2X,
			final RMSDKWrapperCallbackParam selectionHandle2Y,
			final RMSDKWrapperCallbackParam selectionHandle2Height) {
		return RMSDK_API.reader_getGrabberHandles(this.mNativeReaderHandle,
				location.getHandle(), endLocation.getHandle(),
				selectionHandle1X, selectionHandle1Y, selectionHandle1Height,
				selectionHandle2X, selectionHandle2Y, selectionHandle2Height);
	}

	private boolean hitTestAndSelectText(final Point2D point,
			final int direction,
			final RMSDKWrapperCallbackParam foundDomWordNo,
			final RMSDKWrapperCallbackParam foundOffset, final boolean select) {
		return RMSDK_API.reader_hitTestAndSelectText(this.mNativeReaderHandle,
				point.x, point.y, direction, foundDomWordNo, foundOffset, select);
	}

	/**
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#updateCurrentScreenAnnotations
	 * (de.lorbevex.ekz.onleihe.reader.reader.ContentRange[])
	 */
	@Override
	public void updateCurrentScreenAnnotations(final ContentRange[] ranges) {
		// Adds one annotation highlight per range; an empty array adds nothing.
		for (final ContentRange r : ranges) {
			addHighlight(Types.HIGHLIGHT_TYPE.HT_ANNOTATION, r.getLocationRange());
		}
	}

	/**
	 * @see de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#onOrientationChange
	 * ()
	 */
	@Override
	public void onOrientationChange() {
		super.onOrientationChange();
		// Ends the selection on rotation, because the overlay and its boxes were built for the old
		// page layout.
		if (this.mSelection != null) {
			finishAction();
			this.mActionMode.finish();
		}
	}

	/**
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#setZoomed(boolean)
	 */
	@Override
	public void setZoomed(final boolean accepted) {
		super.setZoomed(accepted);

		// Leaving zoom forces a page refresh; in either case any open selection is ended.
		if (!accepted) {
			this.mForcePageRefresh = true;
		}
		finishAction();
	}

	/**
	 * @see de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#finishAction()
	 */
	@Override
	public void finishAction() {
		// Does nothing without a selection. Otherwise it erases the overlay, releases the range,
		// forgets the selection and hides the view's handles.
		if (this.mSelection != null) {
			this.mSelection.clearOverlay();
			this.mSelection.release();
			this.mSelection = null;
			this.mContentView.hideHandles();
		}
	}

	/**
	 * @see de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#getTheme()
	 */
	@Override
	public ReadingTheme getTheme() {
		super.getTheme();
		return this.mCustomTheme;
	}

	/**
	 * Handle events from the RMSDK.
	 * 
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#handleEvent(int,de.lorbevex
	 * .ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam,
	 * de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam,
	 * de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam)
	 */
	@Override
	public void handleEvent(final int msgType,
			final RMSDKWrapperCallbackParam param1,
			final RMSDKWrapperCallbackParam param2,
			final RMSDKWrapperCallbackParam param3) {
		// Events after close are logged and dropped before the base class sees them.
		if (this.mState == LifecycleState.CLOSED) {
			Log.w("de.lorbevex.ekz.onleihe", "Event occured after reader was closed" + msgType);
			return;
		}
		super.handleEvent(msgType, param1, param2, param3);
		// msgType is read as an ordinal of Types.MSG_TYPE.
		switch (Types.MSG_TYPE.values()[msgType]) {
			case READER_REPORT_INTERNAL_NAVIGATION:
				// param3 carries the target page position. Position and screen locations are
				// updated only when it differs from the current one. The reader then becomes READY
				// in both cases and repaints. When the hook declines, the navigation is ended
				// instead.
				if (shouldHandleInternalNavigation(param3.doubleVal)) {
					if (this.mReaderNavigation.getPagePosition() != param3.doubleVal) {
						this.mReaderNavigation
								.setPagePosition(param3.doubleVal);
						this.mReaderNavigation
								.setStartLocation(getScreenBeginning());
						this.mReaderNavigation.setEndLocation(getScreenEnd());
						pageNavigated();
						this.mReaderNavigation.notifyPageFinished(null);
					}
					this.mState = LifecycleState.READY;
					this.mReaderNavigation.notifyPageStarted(null);
					this.mForcePageRefresh = false;
					paint();
				} else {
					this.mReaderNavigation.endNavigation();
				}
				break;

			case READER_REPORT_CURRENT_PAGES_INFO:
				// param2 holds a native pages-info handle that is passed to cpi_getTotalPageCount
				// for the total.
				this.mReaderNavigation.setPageCount(RMSDK_API.cpi_getTotalPageCount(param2.longVal));
				break;
			

			case READER_NAVIGATE_TO_URL:
				((Activity) this.mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							// param2 carries the link target. Only strings matching the http,
							// https or ftp pattern get a confirmation dialog; any other link is
							// ignored.
							final String url = param2.getStringVal();
							if (url != null) {
								URLDecoder.decode(url, "UTF-8");
							}
							
							if(url != null && url.matches("\\b(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
								final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which){
										case DialogInterface.BUTTON_POSITIVE:
											// Confirming opens the URL with an ACTION_VIEW intent;
											// declining closes the dialog and does nothing else.
											Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											RMSDKReader.this.mContext.startActivity(i);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											break;
										}
									}
								};
								
								String message = String.format(RMSDKReader.this.mContext.getString(ResourceIds.StringResources.STRING_OPEN_URL_MESSAGE), url);
								
								AlertDialog.Builder builder = new AlertDialog.Builder(RMSDKReader.this.mContext);
								builder.setMessage(message).setPositiveButton(ResourceIds.StringResources.STRING_OPEN_URL_ACCEPT, dialogClickListener)
								    .setNegativeButton(ResourceIds.StringResources.STRING_OPEN_URL_REJECT, dialogClickListener).show();
							}
						} catch (final UnsupportedEncodingException e) {
						}
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * @see de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#getBitmap()
	 */
	@Override
	public Bitmap getBitmap() {
		return this.mOffscreenBitmap;
	}

	/**
	 * @see de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#paint()
	 */
	@Override
	public void paint() {
		// no surface has been set up yet
		if (this.mOffscreenBitmap == null) {
			return;
		}

		// Paints only in the INITIALIZED or READY state. The bitmap is erased first so the native
		// side draws onto a white background.
		if ((this.mState == LifecycleState.INITIALIZED)
				|| (this.mState == LifecycleState.READY)) {

			if (this.mPaintListener != null) {
				this.mPaintListener.onContentReady();
			}
			this.mOffscreenBitmap.eraseColor(this.mBitmapClearColor);

			RMSDK_API.reader_paint(this.mNativeReaderHandle, this.mDrawRect.left,
					this.mDrawRect.top, this.mDrawRect.width(),
					this.mDrawRect.height(), this.mColor);
		}
	}

	/**
	 * @see de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#getContentView()
	 */
	@Override
	public View getContentView() {
		return this.mContentView;
	}

	/**
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#viewportChanged(int,
	 * int)
	 */
	@Override
	public void viewportChanged(final int width, final int height) {
		super.viewportChanged(width, height);
		// Rect.set takes right and bottom, so the viewport size becomes mRect's right/bottom while
		// its left/top stay unchanged.
		this.mRect.set(this.mRect.left, this.mRect.top, width, height);
		setViewport(new Size2D(width, height), true);
	}

	/**
	 * @see
	 * de.lorbevex.ekz.onleihe.reader.reader.ReaderBase#setViewport(de.lorbevex
	 * .ekz.onleihe.reader.utils.Size2D, boolean)
	 */
	@Override
	public void setViewport(final Size2D size, boolean immediate) {
		// Sizes are truncated for the bitmap but rounded up for the native viewport. For example,
		// 720.6 wide gives a 720 px bitmap and a 721 native width.
		final int width = (int) size.width;
		final int height = (int) size.height;

		this.mDrawRect.set(this.mRect.left, this.mRect.top, width, //
				height);

		RMSDK_API.reader_setViewport(this.mNativeReaderHandle,
				Math.ceil(size.width),
				Math.ceil(size.height),
				true,
				this.mState.getNumVal());
		// The bitmap is reallocated only when its size changes. The canvas and native surface are
		// rebound on every call, and the base class is updated last.
		if ((this.mOffscreenBitmap == null)
				|| (this.mOffscreenBitmap.getWidth() != width || this.mOffscreenBitmap
						.getHeight() != height)) {
			this.mOffscreenBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
		}
		this.mOffScreenCanvas = new Canvas(this.mOffscreenBitmap);
		RMSDK_API.reader_setSurface(this.mNativeReaderHandle,
				this.mOffscreenBitmap);
		super.setViewport(size, immediate);
	}

	Bitmap getOffScreenBitmap() {
		return this.mOffscreenBitmap;
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.e("de.lorbevex.ekz.onleihe", this.getClass().getName()+" Destroyed!");
	}

	@Override
	public void close() {

		// The bitmap is detached from the view before it is recycled, on the view's thread, so the
		// view never draws a recycled bitmap.
		super.close();
		if (this.mPaintListener != null) {
			this.mPaintListener.onContentFailed();
		}
		this.mContentView.post(new Runnable() {
			@Override
			public void run() {
				RMSDKReader.this.mContentView.setImageBitmap(null);
				if (RMSDKReader.this.mOffscreenBitmap != null) {
					RMSDKReader.this.mOffscreenBitmap.recycle();
				}
				RMSDKReader.this.mOffscreenBitmap = null;
			}
		});

	}

	/**
	 * Hook run after an internal navigation changes the page position; empty in this class.
	 */
	protected void pageNavigated() {
		// nothing to do for this reader.
	};

	/**
	 * Hook deciding whether a native internal-navigation report is applied; this class accepts
	 * every report.
	 */
	protected boolean shouldHandleInternalNavigation(final double endPosition) {
		return true;
	}

	@Override
	public LocationRange getSelectedRange(final int index) {
		// index is not used, and a selection must exist or this dereferences null.
		return this.mSelection.mRange;
	}

	@Override
	public int highlightCurrentSelection() {
		// Returns -1 with an error toast when there is no valid selection. Otherwise it returns
		// the native highlight id, records the annotation bookmark if it is not already present,
		// and repaints.
		int nativeHighlightId = -1;
		if ((this.mSelection != null) && this.mSelection.mRange.isValid()) {
			nativeHighlightId = addHighlight(Types.HIGHLIGHT_TYPE.HT_ANNOTATION,
					this.mSelection.mRange);
			final BookmarkItem previousBookmark = this.mBookmarkAdapter
					.createAnnotation(this.mSelection.mRange);
			if (previousBookmark != null) {
				this.mRecord.addBookmarkIfAbsent(previousBookmark);
			}
			paint();
		} else {
			Toast.makeText(
					this.mContext,
					this.mContext.getString(ResourceIds.StringResources.STRING_ADD_HIGHLIGHT_ERROR),
					Toast.LENGTH_SHORT).show();
		}
		return nativeHighlightId;
	}

	@Override
	public boolean highlightSelectionWithEndpoints(LocationRange range, String color) {
		boolean result = super.highlightSelectionWithEndpoints(range, color);
		// Repaints only when the base class reports success.
		if (result) {
			paint();
		}
		return result;
	}

	@Override
	public void removeHighlight(BookmarkItem bookmark) {
		super.removeHighlight(bookmark);
		// Repaints only for a non-null bookmark.
		if (bookmark != null) {
			paint();
		}
	}
}
