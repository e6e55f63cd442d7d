/*
 * Backs the library row. Name, website and logo come from the CurrentLibrary given at
 * construction, with empty URLs reported as null. start() loads contact options in the background
 * for the library stored under "currentLibrary" in PreferenceStore, not the constructor's, and
 * pause() cancels the request. The stored response is passed to the ContactListener on a contact
 * click, so a click before it arrives passes null.
 */
package de.lorbevex.ekz.onleihe.accounts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.backend.api.ContactService;
import de.lorbevex.ekz.onleihe.backend.response.ContactMethodChoicesResponse;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

/**
 * View item for a single library.
 */
class LibraryItem extends BaseViewModel implements AccountOverviewViewModel.ContactMethodItem {
    private final CurrentLibrary library;
    private final PreferenceStore mStorageUtil;
    private final ContactService api;
    private final AccountOverviewViewModel.WebsiteListener websiteCallback;
    private final AccountOverviewViewModel.ContactListener contactCallback;
    private ContactMethodChoicesResponse response;
    private Cancelable disposable;

    LibraryItem(final Context context, final ContactService api, final PreferenceStore mStorageUtil, CurrentLibrary library, AccountOverviewViewModel.WebsiteListener listener, AccountOverviewViewModel.ContactListener contactCallback) {
        super(context);
        this.api = api;
        this.mStorageUtil = mStorageUtil;
        this.library = library;
        this.websiteCallback = listener;
        this.contactCallback = contactCallback;
    }

    @Override
    public CharSequence getName() {
        return this.library.clientName;
    }

    @Override
    public String getWebsiteUrl() {
        // Returning null rather than an empty string lets bindings treat a missing URL as absent.
        return TextUtils.isEmpty(this.library.clientUrl) ? null : this.library.clientUrl;
    }

    @Override
    public String getLogoUrl() {
        return TextUtils.isEmpty(this.library.logoUrl) ? null : this.library.logoUrl;
    }

    @Override
    public void onInfoClick(final View view) {
        if (this.websiteCallback != null) {
            // Passes clientUrl as stored, which can be empty, unlike getWebsiteUrl.
            this.websiteCallback.onOpenWebsite(this.library.clientUrl);
        }
    }

    @Override
    public void onContactClick(final View view) {
        if (this.contactCallback != null) {
            this.contactCallback.onPressContact(this.response, view);
        }
    }

    @Override
    public void start() {
        super.start();
        final CurrentLibrary library = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        // Without a stored library no request is made and any earlier response is kept.
        if (library == null) {
            return;
        }
        if (this.disposable == null) {
            this.disposable = CancelToken.createCancelable();
        }
        // Only success is handled; on failure the response stays unchanged and the Cancelable
        // stays set until pause().
        TaskRunner.submitOn(this.api.getContactOptions(library.cid, TaskRunner.getLanguageCode(this.mContext)), this.disposable.getToken()).done((org.jdeferred.DoneCallback<ContactMethodChoicesResponse>) response -> this.storeResponse(response));
    }

    @Override
    public void pause() {
        super.pause();
        if (this.disposable != null) {
            this.disposable.cancel();
            this.disposable = null;
        }
    }

    private void storeResponse(ContactMethodChoicesResponse response) {
        this.response = response;
        // Cleared so the next start() creates a fresh Cancelable.
        this.disposable = null;
    }
}
