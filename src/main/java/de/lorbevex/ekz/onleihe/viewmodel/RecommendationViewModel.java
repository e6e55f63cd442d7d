/*
 * Browse screen that fills its sections with recommendations for the current library. reload shows
 * a no-library placeholder when none is chosen. Otherwise it resets, starts loading with a fresh
 * Cancelable in loadTask, and fills in the shared base request before the inherited loadSections
 * runs.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.BrowseRequest;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder;

public class RecommendationViewModel extends BrowseViewModel {
    public RecommendationViewModel(Context context, PreferenceStore settings, ServiceLocator locator, SectionFactory sectionFactory, LibraryAccounts accounts) {
        super(context, settings, locator, sectionFactory, accounts);
    }

    @Override
    public void reload() {
        if (currentLibrary == null) {
            setState(new NoLibraryPlaceholder(mContext));
            return;
        }
        reset();
        setLoading(true);
        loadTask = CancelToken.createCancelable();
        // The base request is created on first use and then reused, so every field it needs is set
        // again on each reload.
        if (browseRequest.baseRequest == null)
            browseRequest.baseRequest = new BrowseRequest();
        browseRequest.baseRequest.cid = currentLibrary.cid;
        browseRequest.baseRequest.lid = currentLibrary.lid;
        browseRequest.baseRequest.lang = TaskRunner.getLanguageCode(mContext);
        browseRequest.baseRequest.type = BrowseRequest.BrowseEnum.Recommendation;
        loadSections();
    }
}
