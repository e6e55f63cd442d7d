/*
 * Loads the top-level browse sections, or the sections of one category, for the library stored
 * under "currentLibrary", and exposes them as a list of section view models. Each reload resets
 * state, fills the shared browse request with the library ids and language, and submits it on a
 * fresh cancelable token. The response is turned into sections by the factory. Changes to the
 * stored library or the active account trigger a reload. Link and "more" events raised by the
 * sections are routed through this object to the listeners set by its owner.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.accounts.Account;
import android.content.Context;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.BrowseService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.BrowseRequest;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.response.BrowseResponse;
import de.lorbevex.ekz.onleihe.model.BrowseSection;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView.LinkClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView.LinkListener;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * A View model that holds browse sections as entries.
 */
public class BrowseViewModel extends LoadingViewModel implements LinkListener, LinkClickListener {

    protected final ArrayList<ForwardLinkView> placeholders = new ArrayList<>();

    protected final String categoryName;
    
    /**
     * Real sections from the last browse response; cleared by reset and filled only by
     * onBrowseResponse.
     */
    protected ArrayList<ForwardLinkView> sections = new ArrayList<>();

    /**
     * Held weakly, so an owner that is gone silently stops receiving item events instead of being
     * kept alive by this model.
     */
    protected WeakReference<LinkListener> itemListener;

    protected WeakReference<LinkClickListener> moreListener;
    
    protected CurrentLibrary currentLibrary;
    
    /**
     * Handle of the running browse call; non-null from reload until the load finishes or is
     * cancelled, and checked by cancelLoad.
     */
    protected Cancelable loadTask;
    
    /**
     * Reused across reloads: its base request is created if absent and its library ids and
     * language are overwritten every time.
     */
    protected final EnrichedForwardLinkRequest<BrowseRequest> browseRequest;

    protected final BrowseService browseApi;

    protected final PreferenceStore mStorageUtil;
    
    protected final SectionFactory sectionFactory;

    /**
     * Set after the first successful response, so start only triggers a reload on the first start
     * or after failed loads.
     */
    protected boolean loaded;

    /**
     * Last active account seen by updateAccount, used to detect real account changes.
     */
    protected Account account;

    protected final LibraryAccounts accountManager;

    protected final LibraryAccounts.AccountChangeListener accountListener;

    /**
     * default constructor to create an instance of this view model.
     * 
     * @param context
     *            the android context
     * @param pStore
     *            the internal preference store
     * @param backendService
     *            used to get services of the backend
     * @param sectionFactory
     *            a factory to create sections in the browse view model
     * @param browseRequest
     *            the browse request for links to browse
     * @param categoryName
     *            the category name used for tracking
     * @param accountManager
     *            the account manager to use for accounts
     */
    public BrowseViewModel(final Context context, final PreferenceStore pStore, final ServiceLocator backendService,
                           final SectionFactory sectionFactory,
                           final EnrichedForwardLinkRequest<BrowseRequest> browseRequest, final String categoryName,
                           final LibraryAccounts accountManager) {
        super(context);
        mStorageUtil = pStore;
        browseApi = backendService.getCategoryService();
        // Without a supplied factory, the default one builds a search-backed view model for every
        // section.
        this.sectionFactory = (sectionFactory != null ? sectionFactory : new SectionFactory.DefaultSectionFactory(context));
        this.browseRequest = browseRequest;
        this.categoryName = categoryName;
        // The number of placeholder sections comes from a resource; each has an empty title and
        // the same item count as a real section.
        for(int i=0; i< mContext.getResources().getInteger(R.integer.browse_fixed_state_sections); i++) {
            placeholders.add(new TitledItemViewModel(mContext, "", false,
                    mContext.getResources().getInteger(R.integer.browse_section_size)));
        }
        // Any write to the stored library re-reads it and reloads, so sections always match the
        // selected library.
        mStorageUtil.registerListener("currentLibrary", (key) -> {
            loadCurrentLibrary();
            reload();
        });
        // Reloads only when the active account really changed; repeated notifications for the same
        // account cost nothing.
        accountListener = new LibraryAccounts.AccountChangeListener() {
            @Override
            public void onActiveAccountChanged(final Account a) {
                if(updateAccount()) {
                    reload();
                }
            }
        };
        this.accountManager = accountManager;
        this.accountManager.addListener(accountListener);
        loadCurrentLibrary();
        // Called here only to record the starting account; the result is ignored so the first
        // comparison later has a baseline.
        updateAccount();
    }

    /**
     * Simplified constructor to load the top level browse sections.
     * 
     * @param context
     *            the android context
     * @param pStore
     *            the preference storage
     * @param backendService
     *            the services of the backend
     * @param sectionFactory
     *            a factory to create section view models in this view model
     * @param accountManager
     *            the account manager to use for accounts           
     */
    public BrowseViewModel(final Context context, final PreferenceStore pStore, final ServiceLocator backendService,
            final SectionFactory sectionFactory, final LibraryAccounts accountManager) {
        // categoryName is null here, so it only matters for requests carrying a forward link (see
        // createStartEvent).
        this(context, pStore, backendService, sectionFactory, new EnrichedForwardLinkRequest<BrowseRequest>(
                new BrowseRequest()), null, accountManager);
    }

    @Override
    public void start() {
        super.start();
        // A model already loaded is not fetched again when it is restarted.
        if (!loaded) {
            reload();
        }
    }

    protected void loadCurrentLibrary() {
        currentLibrary = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
    }

    protected boolean updateAccount() {
        // The left argument is read before the assignment runs, so the old account is compared
        // with the new one; for example old null and new account A gives false from equalsNullSafe
        // and so returns true.
        return !AppUtils.equalsNullSafe(account, (account = accountManager.getActiveAccount()));
    }

    /**
     * reloads all sections.
     */
    public void reload() {
        // Without a library nothing is reset or requested; only the no-library placeholder is
        // shown.
        if (currentLibrary == null) {
            setState(new NoLibraryPlaceholder(mContext));
            return;
        }
        // Reset cancels any earlier load first, so two browse calls never run for this model at
        // once.
        reset();
        setLoading(true);
        // A fresh token per reload lets cancelLoad stop exactly this request.
        loadTask = CancelToken.createCancelable();
        if (browseRequest.baseRequest == null) {
            browseRequest.baseRequest = new BrowseRequest();
        }
        browseRequest.baseRequest.cid = currentLibrary.cid;
        browseRequest.baseRequest.lid = currentLibrary.lid;
        browseRequest.baseRequest.lang = TaskRunner.getLanguageCode(mContext);
        loadSections();
    }

    /**
     * internal method to load sections.
     */
    protected void loadSections() {
        // The response handler fills the sections, the failure handler shows an error, and the
        // always handler clears the task handle.
        TaskRunner.submitOn(BrowseService.BrowseEndpoints.browse(browseApi, browseRequest),
                loadTask.getToken())
            .done((DoneCallback<BrowseResponse>) this::onBrowseResponse)
            .fail((org.jdeferred.FailCallback<Throwable>) this::onError)
            .always(this::onLoadFinished);
    }

    private void onError(final Throwable t) {
        // Errors classed as service errors are skipped here, leaving the state and loading flag
        // untouched; all others show a retryable error placeholder and end loading.
        if(!ErrorHelper.isServiceError(t)) {
            setState(new ErrorPlaceholder(mContext, t, this::onRetryClicked));
            setLoading(false);
        }
    }
    
    private void onRetryClicked(final View v) {
        reload();
    }

    private void onLoadFinished(final org.jdeferred.Promise.State c, final BrowseResponse r, final Throwable t) {
        // The task handle is kept when the outcome is a service error and dropped otherwise.
        if(!ErrorHelper.isServiceError(t)) {
            loadTask = null;
        }
    }

    /**
     * resets all state in this view model.
     */
    protected void reset() {
        // Loading is cancelled before state and sections are cleared, then totalResultCount is
        // announced so bound views refresh.
        cancelLoad();
        resetState();
        sections.clear();
        notifyPropertyChanged(BR.totalResultCount);
    }

    /**
     * cancels the running load task.
     */
    protected void cancelLoad() {
        // Only acts when a load is running; it cancels the token, forgets the handle and ends the
        // loading state.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
            setLoading(false);
        }
    }

    /**
     * handles a browse response.
     * 
     * @param response
     *            the response with all browse sections
     */
    protected void onBrowseResponse(final BrowseResponse response) {
        // A null section list gives an empty browse page but still counts as loaded.
        if (response.sections != null) {
            for (BrowseSection section : response.sections) {
                final ForwardLinkView view = sectionFactory.createSectionViewModel(section);
                // Each section reports link and "more" clicks to this model, which forwards them
                // to its own listeners.
                view.addListener(new WeakReference<>(this));
                view.addClickListener(new WeakReference<>(this));
                sections.add(view);
            }
        }
        loaded = true;
        setLoading(false);
    }

    public int getItemCount() {
        // While busy the count is the placeholder count, so the list shape stays stable during
        // loading.
        return isBusy() ? placeholders.size() : sections.size();
    }

    public ForwardLinkView getItem(final int index) {
        final List<ForwardLinkView> list = isBusy() ? placeholders : sections;
        // Any index outside the active list returns null; for example with three placeholders
        // shown, index 3 gives null.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /**
     * removes an item at the given index.
     * 
     * @param index
     *            the index of the item to remove.
     */
    public void removeItem(final int index) {
        // Removal is ignored while busy, because indexes then refer to placeholders rather than
        // sections.
        if(isBusy()) {
            return;
        }
        if(index >= 0 && index <sections.size()) {
            sections.remove(index);
        }
    }

    public void setItemListener(final WeakReference<LinkListener> itemListener) {
        this.itemListener = itemListener;
    }

    public void setMoreListener(final WeakReference<LinkClickListener> moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public void onLinkActionDetailed(final ForwardLink link, final int index, final String documentId, final int total) {
        // If no listener was set, or its referent has been collected, the event is dropped.
        if (itemListener != null) {
            final LinkListener listener = itemListener.get();
            if (listener != null) {
                listener.onLinkActionDetailed(link, index, documentId, total);
            }
        }
    }

    @Override
    public void onLinkAction(final ForwardLink link) {
        if (itemListener != null) {
            final LinkListener listener = itemListener.get();
            if (listener != null) {
                listener.onLinkAction(link);
            }
        }
    }

    @Override
    public void onLinkSelected(final ForwardLink link, final String title) {
        // "More" clicks go to the separate more listener, so item taps and "show more" can be
        // handled by different owners.
        if (moreListener != null) {
            final LinkClickListener listener = moreListener.get();
            if (listener != null) {
                listener.onLinkSelected(link, title);
            }
        }
        
    }

    @Override
    public TrackingEvent createStartEvent() {
        // A request without a forward link is the top-level browse; otherwise the category name is
        // tracked, which is null when the short constructor was used.
        if(this.browseRequest.forwardLink == null) {
            return new TrackingEvent(TrackingEvent.EventType.SHOW_BROWSE);
        }
        else {
            return new TrackingEvent(TrackingEvent.EventType.SHOW_BROWSE_CATEGORY,
                    TrackingEvent.EventParameter.CATEGORY_NAME, categoryName);
        }
    }
}
