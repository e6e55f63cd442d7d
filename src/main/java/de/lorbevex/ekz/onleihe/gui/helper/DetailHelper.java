/*
 * Builds the reservation dialog for the title shown in a DetailFragment. The dialog asks for an
 * e-mail address, prefilled from the stored preference, and checks it against a pattern. If the
 * address is valid, it records a tracking event, stores the address if none was saved yet, and
 * starts a WSClientAsyncTask with a reserveTitle command. The result of that task goes back to the
 * fragment through a WSResultReceiver. Invalid input opens an error dialog and keeps the entry
 * dialog open.
 */
package de.lorbevex.ekz.onleihe.gui.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.MapBuilder;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.fragment.DetailFragment;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailHelper {

    public static final String TAG = "DetailHelper";
    /**
     * Requires a local part, an @, a domain and a final dot followed by 2 to 6 letters, ignoring
     * case; a domain without such a suffix fails.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
    		Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * Fragment that supplies the activity, the shown title and the field that holds the result
     * receiver.
     */
    private DetailFragment detailView;
    
    public DetailHelper(DetailFragment view) {
    	
    	detailView = view;
    }
    
    /**
     * Returns the dialog unshown; the caller must show it, which runs the show listener that
     * installs the real button handlers.
     */
    public AlertDialog createVormerkenDialog() {
    	
    	String mail = PreferenceManager.getDefaultSharedPreferences(detailView.getActivity()).
                getString("mailkey", "");  
    	
    	final View textEntryView = LayoutInflater.from(detailView.getActivity()).
                inflate(R.layout.alert_dialog_text_entry, null);
    	EditText et = (EditText)textEntryView.findViewById(R.id.email_edit);
    	et.setText(mail);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(detailView.getActivity());
    	// Placeholder listeners make the dialog create both buttons. The real handlers are
    	// attached in onShow, because handlers set through the builder dismiss the dialog before
    	// the input can be checked.
    	final AlertDialog alert = builder.setView(textEntryView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// empty, it will be overwritten later
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// empty it will be overwritten later
			}
		}).create();
        
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
				
				
				// getButton returns the buttons only once the dialog is shown, which is why they
				// are wired here.
				Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			    okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						EditText et = (EditText)textEntryView.findViewById(R.id.email_edit);
					    String email = et.getText().toString();
					    					    
					    Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
					    // The pattern is anchored at both ends, so find succeeds only when the
					    // whole input matches.
					    if (!matcher.find()) {
					    	
					    	// Create an alert dialog for input error
							AlertDialog.Builder builder = new AlertDialog.Builder(detailView.getActivity());
						    builder.setMessage(R.string.email_not_valid).
						    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();									
								}
							});
						    AlertDialog alertdialog = builder.create();
						    alertdialog.show();
					    } else {
					    					    
					    	// send tracking info for reservation
				    		if (detailView != null && 
				    				detailView.getActivity()!= null &&
				    				detailView.getActivity().getApplication() != null &&
				    				detailView.title != null && detailView.title.mediaType != null) {
				    			
				    			// Tracking runs only when the fragment, activity, application,
				    			// title and media type are all present; the event label is the
				    			// readable media type and the value is always 1.
				    			Context ctx = detailView.getActivity().getApplication();
				    			OnleiheApplication app = (OnleiheApplication)ctx;
				    			if (app != null && app.eventTracker != null) {
				    				
				    				app.eventTracker.send(MapBuilder
											.createEvent(
													ctx.getString(R.string.tracking_category_user_action),     // Event category (required)
													ctx.getString(R.string.tracking_action_reserve),  // Event action (required)
													Util.getReadableMediaType(ctx, detailView.title.mediaType),   // Event label
													 (long)1)            // Event value
											.build());
				    			}
				    		}
					    	// The application object supplies the library id and user handle. The
					    	// title id is the one this fragment shows.
					    	OnleiheApplication app = ((OnleiheApplication)detailView.getActivity().getApplicationContext());
				    		// call onleihe to reserve this particular title
				            detailView.mWsReceiver = new WSResultReceiver(new Handler());
				            // Results from the task are delivered to the fragment through this
				            // receiver, which is kept on the fragment.
				            detailView.mWsReceiver.setReceiver(detailView);

				            Intent intent = new Intent(detailView.getActivity(), WSClientAsyncTask.class);
				            intent.putExtra("receiver", detailView.mWsReceiver);
				            intent.putExtra("command", "reserveTitle");
				            // These extras carry what the reserveTitle call needs, including the
				            // address typed here rather than the stored one.
				            intent.putExtra("libId", app.getLibraryId());
				            intent.putExtra("titleId", detailView.title.id);
				            intent.putExtra("userHandle", (String)app.getData("userHandle"));
				            intent.putExtra("email", email);
				            
				            // E-Mail in Preferences speichern
				            String mail = PreferenceManager.getDefaultSharedPreferences(detailView.getActivity()).
				                                   getString("mailkey", "");  
				            // The typed address is stored under mailkey only when no address is
				            // saved yet, so a later, different entry does not replace it.
				            if (mail == null || mail.length() == 0) {
					            SharedPreferences.Editor editor = app.settings.edit();
					            editor.putString("mailkey", email);
					            editor.commit();
				            }
				            
				            // AsyncTask
				            Object[] webServiceParams = {intent, detailView.getActivity()};
				            // The task gets the intent and the activity as its two parameters.
				            new WSClientAsyncTask(detailView.getActivity()).execute(webServiceParams);	
				    		
				    		// Closes the entry dialog only after a valid address has been
				    		// submitted.
				    		alert.dismiss();
					    }
							
					    
					}
				});
                Button cancelButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancel closes the dialog without sending anything.
						alert.dismiss();
					}
				});
			}
		});
        
    	return alert;
	}
}
