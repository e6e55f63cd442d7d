/*
 * Acts as the ActionMode callback for a selected annotation. onPrepareActionMode reinflates the
 * annotation menu and hides items according to the ActionModeTag attached to the mode.
 * onActionItemClicked then highlights, deletes, exits zoom or opens a note dialog against the
 * current reader. The tag holds the state shared by these steps. In zoomed mode the action mode
 * stays open after an action and updateMenuItems refreshes which items are visible; otherwise the
 * mode is finished. reader, mActionMode and mMenu are set in onPrepareActionMode, so it must run
 * before clicks or updateMenuItems. onDestroyActionMode clears the reader and mode and exits zoom.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ResourceIds.IdRes;
import de.lorbevex.ekz.onleihe.reader.ResourceIds.MenuRes;
import de.lorbevex.ekz.onleihe.reader.ResourceIds.StringResources;
import de.lorbevex.ekz.onleihe.reader.reader.BookmarkItem;
import de.lorbevex.ekz.onleihe.reader.reader.LocationRange;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.ui.dialog.InputDialog;

/**
 * MenuCallback for the  ReaderView.
 *
 * The Reader uses this Callback to inflate the crab menu in case of
 * a selected annotation.
 *
 */

public class ReaderActionModeCallback implements android.view.ActionMode.Callback {
    private ReaderBase reader;
    private ActionMode mActionMode;
    protected RMSDKPageLayout pageLayout;
    private Menu mMenu;
    
    /**
     * Only the page layout is stored. The reader is fetched from ReaderMainActivity each time the
     * menu is prepared.
     */
    protected ReaderActionModeCallback(RMSDKPageLayout pageLayout){
    	this.pageLayout = pageLayout;
    }
	
    /**
     * Returning true lets the mode start; the menu itself is filled in onPrepareActionMode.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Works on the mMenu saved by onPrepareActionMode, so a prepare must have happened first. It
     * only hides items and never shows them again, so an item hidden here stays hidden until the
     * next prepare reinflates the menu.
     */
    public void updateMenuItems(ActionMode mode){
		ActionModeTag tag = (ActionModeTag) mode.getTag();
		if(tag==null)return;
		
	    reader = ReaderMainActivity.getCurrentReader();
	    if (!tag.isZoomed()){
		    mMenu.findItem(IdRes.rmsdk__exit_zoom).setVisible(false);
	    }
		if (!tag.isHighlightAllowed()){
	        mMenu.findItem(IdRes.rmsdk__add_highlight).setVisible(false);
	        mMenu.findItem(IdRes.rmsdk__add_note).setVisible(false);
		}
		if (!tag.canEditNote()){
	        mMenu.findItem(IdRes.rmsdk__delete_highlight).setVisible(false);
	        mMenu.findItem(IdRes.rmsdk__edit_note).setVisible(false);
	    }
    }
    
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    	ActionModeTag tag;
    	mMenu = menu;
    	mActionMode = mode;
    	tag = (ActionModeTag) mActionMode.getTag();
    	
    	// Without a tag, the menu is left as it was.
    	if(tag==null)return false;
    	
	    reader = ReaderMainActivity.getCurrentReader();
    	
    	// Clearing first keeps repeated prepares from adding the inflated items twice.
    	menu.clear();
	    mode.getMenuInflater().inflate(MenuRes.rmsdk__reader_view_cab_annotation, menu);
		
	    if (!tag.isZoomed()){
		    menu.findItem(IdRes.rmsdk__exit_zoom).setVisible(false);
	    }
		if (!tag.isHighlightAllowed()){
	        menu.findItem(IdRes.rmsdk__add_highlight).setVisible(false);
	        menu.findItem(IdRes.rmsdk__add_note).setVisible(false);
		}
		if (!tag.canEditNote()){
	        menu.findItem(IdRes.rmsdk__delete_highlight).setVisible(false);
	        menu.findItem(IdRes.rmsdk__edit_note).setVisible(false);
	    }

		return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Clicks before any prepare, or after onDestroyActionMode has cleared the reader, do
        // nothing and are reported as handled.
        if (reader == null) {
            Log.e("de.lorbevex.ekz.onleihe", "Error in ContextActionModeCallback.onActionItemClicked(): Reader is null");
            return true;
        }
		ActionModeTag tag = (ActionModeTag) mActionMode.getTag();

        int id = item.getItemId();
        if (id == IdRes.rmsdk__add_highlight) {
            this.reader.highlightCurrentSelection();
			// In zoomed mode the action mode stays open, and clearing highlightAllowed makes
			// updateMenuItems hide add highlight and add note. Outside zoom, the mode ends.
			if (tag.isZoomed()){
				tag.setHighlightAllowed(false);
				updateMenuItems(mode);
			}else{
                mode.finish();
			}
        } else if (id == IdRes.rmsdk__delete_highlight) {
        	BookmarkItem annotation = tag!=null?tag.getAnnotation():null;
            this.reader.removeHighlight(annotation);
			// With the annotation gone, canEditNote becomes false, so a zoomed refresh hides
			// delete highlight and edit note.
			tag.setAnnotation(null);
			tag.setNoteSaved(false);
			
			if (tag.isZoomed()){
				updateMenuItems(mode);
			}else{
                mode.finish();
			}
            
        } else if (id == IdRes.rmsdk__exit_zoom) {
        	// The selection is cleared before finish, and onDestroyActionMode then also exits zoom
        	// on the layout.
        	if(this.pageLayout!=null)
        		this.pageLayout.clearSelection(true);
        	mode.finish();
        } else if (id == IdRes.rmsdk__add_note) {
            showAddNoteDialog(mode, reader, tag);
        } else if (id == IdRes.rmsdk__edit_note) {
            showEditNoteDialog(mode, item, tag);
        }

        return false;
    }

    private void showEditNoteDialog(final ActionMode mode, final MenuItem item,
			final ActionModeTag tag) {
		// The annotation comes from the tag of the stored mActionMode, while the button handlers
		// update the tag parameter.
		final BookmarkItem annotation  = ((ActionModeTag) mActionMode.getTag()).getAnnotation();
		String noteText = annotation.getAnnotationText();
		final Context context = ReaderMainActivity.getContext();
		final String prefix = context.getString(StringResources.STRING_NOTE_TEXT_PREFIX);

		final InputDialog dialog = this.createNoteDialog();

		// Stored note text carries the prefix, which is cut off for editing. With a five-character
		// prefix and a twelve-character note, the dialog shows the last seven characters.
		if(noteText.startsWith(prefix)){
			noteText = noteText.substring(prefix.length(),noteText.length());
		}
		dialog.setText(noteText);
		
		dialog.setButtonAction(InputDialog.ButtonType.OK, StringResources.STRING_SAVE, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The prefix is put back so the saved text has the same form as text saved by
				// showAddNoteDialog.
				String text = prefix + dialog.getInputText();
				dialog.dismiss();
				annotation.setAnnotationText(text);
				reader.updateNote(annotation);

        		// Marking the note saved makes canEditNote false, so a zoomed refresh hides delete
        		// highlight and edit note.
        		tag.setNoteSaved(true);

				if (tag.isZoomed()){
					tag.setHighlightAllowed(false);
					updateMenuItems(mode);
				}else{
		            mode.finish();
				}
				ReaderMainActivity.getCurrentActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);

			}
		});
		dialog.setButtonAction(InputDialog.ButtonType.CANCEL, StringResources.STRING_CANCEL, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
        		// Cancel also marks the note saved, so edit and delete are hidden afterwards even
        		// though nothing changed. The clicked edit item is hidden as well.
        		tag.setNoteSaved(true);

				if (tag.isZoomed()){
					tag.setHighlightAllowed(false);
					updateMenuItems(mode);
				}else{
		            mode.finish();
				}
				item.setVisible(false);
				dialog.dismiss();
				ReaderMainActivity.getCurrentActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);

			}
		});
		// Resize mode is set while the dialog is open so the keyboard resizes the window, and each
		// button sets it back to pan.
		ReaderMainActivity.getCurrentActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
	}

	private void showAddNoteDialog(final ActionMode mode, final ReaderBase reader, final ActionModeTag tag) {
        // We'll store the note text temporarily here
		final String[] noteText = new String[1]; 
		final Context context = ReaderMainActivity.getContext();
		final String prefix = context.getString(StringResources.STRING_NOTE_TEXT_PREFIX);

        final LocationRange range = this.reader.getSelectedRange(0);
		// An invalid range is released at once and no dialog opens. Otherwise save, cancel and the
		// back key each release the range when they close the dialog.
		if (range.isValid()){
			final InputDialog dialog = this.createNoteDialog();
			
			dialog.setButtonAction(InputDialog.ButtonType.OK, StringResources.STRING_SAVE,new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					noteText[0] = prefix + dialog.getInputText();
					dialog.dismiss();
					// Highlights the range captured when the dialog opened, together with the
					// prefixed note text.
					reader.highlightSelectionWithEndpoints(range, noteText[0]);
					if (tag.isZoomed()){
						tag.setHighlightAllowed(false);
						updateMenuItems(mode);
					}else{
						mode.finish();
					}
					ReaderMainActivity.getCurrentActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
					range.release();
				}
			});
			dialog.setButtonAction(InputDialog.ButtonType.CANCEL, StringResources.STRING_CANCEL, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (tag.isZoomed()){
						tag.setHighlightAllowed(false);
						updateMenuItems(mode);
					}else{
						mode.finish();
					}
					dialog.dismiss();
					ReaderMainActivity.getCurrentActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
					range.release();
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		            // Acting only on ACTION_UP releases the range once per back press instead of
		            // on both key events. Returning false leaves the dialog's normal back handling
		            // in place.
		            if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP){
		                range.release();
		            }
					return false;
				}});
			ReaderMainActivity.getCurrentActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.show();
		}else{
			range.release();
		}
		
	}
	
	private InputDialog createNoteDialog() {
		InputDialog dialog = new InputDialog(ReaderMainActivity.getCurrentActivity());
		dialog.setTitle(StringResources.STRING_NOTE_DIALOG_TITLE);
		dialog.setHeight(200);
		dialog.setHint(StringResources.STRING_NOTE_HINT);
		return dialog;
	}

	@Override
    public void onDestroyActionMode(ActionMode mode) {
		// Finishes the reader's current action, then drops the reader and mode so that later
		// clicks take the null-reader branch, and leaves zoom mode on the page layout.
		if(this.reader!=null)
       		this.reader.finishAction();

		this.reader = null;
		this.mActionMode = null;
		if(this.pageLayout!=null)
       		this.pageLayout.exitZoomMode();
    }

    /**
     * Per-mode state attached with setTag. The callback reads it to decide which menu items stay
     * visible and whether the mode stays open after an action.
     */
    public static class ActionModeTag{
    	private boolean zoomed = false;
    	private boolean highlightAllowed = false;
		private BookmarkItem annotation = null; //set if selection is a annotation
    	private boolean noteSaved = false;
		
		public ActionModeTag(boolean zoomed, boolean highlightAllowed,
				BookmarkItem annotation) {
			super();
			this.zoomed = zoomed;
			this.highlightAllowed = highlightAllowed;
			this.annotation = annotation;
		}
		
		/**
		 * True only while there is an annotation and no note has been saved or cancelled in this
		 * mode.
		 */
		public boolean canEditNote(){
			return annotation!=null && !this.noteSaved;			
		}
		
		public BookmarkItem getAnnotation() {
			return annotation;
		}
		/**
		 * @return the zoomed
		 */
		public boolean isZoomed() {
			return zoomed;
		}
		
        /**
		 * @param saved the noteSaved to set
		 */
		public void setNoteSaved(boolean saved) {
			this.noteSaved = saved;
		}		

		/**
		 * @return the highlightAllowed
		 */
		public boolean isHighlightAllowed() {
			return highlightAllowed;
		}
		/**
		 * @param highlightAllowed the highlightAllowed to set
		 */
		public void setHighlightAllowed(boolean highlightAllowed) {
			this.highlightAllowed = highlightAllowed;
		}
		
		/**
		 * @param annotation the annotation to set
		 */
		public void setAnnotation(BookmarkItem annotation) {
			this.annotation = annotation;
		}
    }
}
