/*
 * Wraps a ReaderOverlayController, which the constructor builds from the same page layout, reader,
 * context and theme, and forwards nearly every call to it. Touch handling compares the touch point
 * with the hit rectangle of the controller's navigation bar. When the touch lands outside, the
 * overlay is hidden on the parent view's message queue, and handleTouchIfNavigable also posts the
 * caller's action. close nulls every field. After close, only cancelTimers and
 * handleTouchIfNavigable check for null before using a field.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ThemeManager;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ThemeManager.ReadingMode;

/** Controls showing and hiding the in-view menu. */
public class PageOverlayController {
	private ReaderOverlayController controller;
	RMSDKPageLayout pageLayout;
	ReaderBase reader;
	Context mContext;
	private ReadingTheme theme;

	PageOverlayController(RMSDKPageLayout pageLayout, ReaderBase reader, Context context, ReadingTheme theme) {
		this.pageLayout = pageLayout;
		this.reader = reader;
		this.mContext = context;
		this.theme = theme;
		
		this.controller = new ReaderOverlayController(this.pageLayout, this.reader, context, theme);
	}

	public void close(){
		this.pageLayout = null;
		this.reader = null;
		this.mContext = null;
		this.theme = null;
		this.controller = null;
	}

	public void hideIfOutside(final View parent, MotionEvent evt){
        // The -1 values are only a starting point. getHitRect overwrites them with the anchor's
        // bounds in its parent's coordinates, so evt must use those same coordinates, which are
        // truncated to int here.
        Rect bounds = new Rect(-1,-1,-1,-1);
        this.getAnchorView().getHitRect(bounds);
        if(!bounds.contains((int)evt.getX(), (int)evt.getY())){
                // Hiding is posted rather than run at once, so it happens after the current touch
                // dispatch has finished.
                parent.post( new Runnable(){
                        @Override
                        public void run() {
                                PageOverlayController.this.hideMenu();
                        }
                });
        }
		// Popups are dismissed whether or not the touch was inside the anchor.
		this.controller.dismissPopups();
	}
	
	/**
	 * Runs the given action unless the touch hit the visible anchor view.
	 */
	private void hideOnOutsideTouch(final View parent, MotionEvent evt, Runnable onOutsideAction){
        this.controller.dismissPopups();
        Rect bounds = new Rect(-1,-1,-1,-1);
        this.getAnchorView().getHitRect(bounds);
        // A null event or a hidden overlay counts as outside. Because of the order of the checks,
        // evt is only read when it is non-null and the overlay is shown. A touch inside the
        // visible anchor does nothing beyond dismissing popups.
        if(evt==null || !this.isShown() || !bounds.contains((int)evt.getX(), (int)evt.getY())){
                // The menu is hidden only if it is currently shown.
                if(this.isShown()) {
                        parent.post( new Runnable(){
                                @Override
                                public void run() {
                                        PageOverlayController.this.hideMenu();
                                }
                        });
                }
                // This is posted after the hide runnable on the same view, so it runs after the
                // menu has been hidden.
                parent.post(onOutsideAction);
        }
	}

	public ReadingMode getActiveItem() {
		return this.controller.getReadingMode();
	}

	public View getAnchorView() {
		return this.controller.getNavigationBar();
	}

	public boolean isOpen() {
		return this.controller.dismissOpenPopups();
	}

	public void onOrientationChange() {
		this.controller.dismissPopups();
		this.controller.initViews();
	}

	public boolean isShown() {
		return this.controller.isVisible();
	}

	public void hideMenu() {
		this.controller.toggle();
	}

	public void showMenu() {
		this.controller.hideAll();
	}

	public void handleTouchIfNavigable(final View parent, MotionEvent evt, Runnable onOutsideAction) {
		// Without a reader or its navigation, nothing is dismissed, hidden or posted. This also
		// makes the call return early after close.
		if (this.reader!=null && this.reader.getReaderNavigation() != null) {
			hideOnOutsideTouch(parent,evt, onOutsideAction);
		}
	}

	public void cancelTimers() {
		if(this.controller!=null)
			this.controller.dismissPopups();
	}	

	public void refreshLayout() {
		this.controller.showFontPopup();
	}

	/**
	 * @param factor
	 */
	public void setZoomLevel(float factor) {
		this.controller.adjustFontSizeBy(factor);
	}
	
	public void pause() {
		this.controller.applyFontProgress();
	}
	
	public void dismiss() {
		this.controller.dismissPopups();
		this.controller.hide();
	}

	public void release() {
		this.controller.hideFontButton();
	}

	/**
	 * @param theme
	 */
	public void setTheme(ReadingTheme theme) {
		// The theme is kept in this object as well as passed on to the controller.
		this.theme = theme;
		this.controller.setTheme(theme);
	}

	/**
	 * @param m_rsManager
	 */
	public void setReadingSettings(ThemeManager m_rsManager) {
		this.controller.setReadingSettings(m_rsManager);
	}

	/**
	 * @param pageCount
	 */
	public void setProgressMax(int pageCount) {
		this.controller.setMax(pageCount);
	}

	public void reset() {
		this.controller.showCurrentPage();
	}

}
