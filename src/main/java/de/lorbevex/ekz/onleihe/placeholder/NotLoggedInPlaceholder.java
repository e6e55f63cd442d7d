/*
 * Builds the not-logged-in placeholder, whose icon, title and subtitle depend on an int type code,
 * with a login button that opens LoginDialog. On click, the active account from LibraryAccounts
 * goes along as the "reloginAccount" extra. Inside a DrawerActivity the dialog starts for a result
 * with request code 101; otherwise it starts plainly. The TopicEnum constructor maps my-media
 * topics to type 0 and every other topic, including null, to type 1.
 */
package de.lorbevex.ekz.onleihe.placeholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.dialog.LoginDialog;

public class NotLoggedInPlaceholder extends BasePlaceholder {

    private static PlaceholderButton createButton(final Context context) {
        return new SimpleButton(R.drawable.ic_login,
                context.getText(R.string.placeholder_not_logged_in_button_title),
                view -> onLoginClick(context, view));
    }


    /**
     * The active account is read when the button is clicked, not when the placeholder is built.
     * appContext is used only for that lookup; the Intent and launch use the clicked view's
     * context.
     */
    private static void onLoginClick(final Context appContext, View clickedView) {
        Intent loginIntent = new Intent(clickedView.getContext(), LoginDialog.class);
        loginIntent.putExtra("reloginAccount", LibraryAccounts.getInstance(appContext).getActiveAccount());
        if (clickedView.getContext() instanceof DrawerActivity) {
            ((DrawerActivity) clickedView.getContext()).startActivityForResult(loginIntent, 101);
        } else {
            clickedView.getContext().startActivity(loginIntent);
        }
    }

    /**
     * Only type 4 yields a null title; every other value, including unknown ones, gets the generic
     * not-logged-in title.
     */
    private static CharSequence titleFor(Context context, int type) {
        int id = 0;
        if (type != 4) {
            id = R.string.placeholder_not_logged_in_title;
        }
        return id != 0 ? context.getText(id) : null;
    }

    /**
     * The search subtitle is the default, so types 1 and any unlisted value end up with it.
     */
    private static CharSequence subtitleFor(Context context, int type) {
        int id = R.string.placeholder_not_logged_in_subtitle_search;
        switch (type) {
            case 0: //MY_MEDIA
                id = R.string.placeholder_not_logged_in_subtitle_my_media;
                break;
            case 1: //SEARCH
                break;
            case 2: //STATISTICS
                id = R.string.placeholder_not_logged_in_subtitle_statistics;
                break;
            // Type 3 clears the id, so the method returns null. Traced with the constructor and
            // titleFor, type 3 gives icon 0, the generic title, no subtitle and the login button.
            case 3:
                id = 0;
                break;
            case 4: //NEWS LOCAL
                id = R.string.news_local_not_logged_in;
                break;
        }
        return id != 0 ? context.getText(id) : null;
    }

    public NotLoggedInPlaceholder(Context context, int type) {
        // Types 3 and 4 get icon 0 instead of the lock drawable; every other type, unknown ones
        // included, shows the lock.
        super(type == 3 || type == 4 ? 0 : R.drawable.ic_placeholder_lock,
                titleFor(context, type),
                subtitleFor(context, type),
                createButton(context), 
                null);
    }

    public NotLoggedInPlaceholder(Context context, SearchRequest.TopicEnum topic) {
        // A null topic is treated as not my-media, so it falls to type 1, the search variant.
        this(context, topic!=null && topic.isMyMedia()?0:1);
    }

}
