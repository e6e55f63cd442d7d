/*
 * Shows document details paged over a search result. An intent carries a cached SearchView2 id, a
 * search forward link or only a document id, and createViewModel turns whichever is present into a
 * PositionedView. A RetainedStateFragment stores that view model, so it is built only on the first
 * onCreate and survives configuration changes. A property callback closes the screen and stops
 * audio once the result count reaches zero; leaving the screen for good also stops audio and
 * clears the selection.
 */
package de.lorbevex.ekz.onleihe.activity;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.view.View;

import com.google.gson.JsonObject;

import de.datagroup.android.view.CustomFontButton;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.binding2.ToolbarPagerBinding;
import de.lorbevex.ekz.onleihe.fragment.ResultListFragment;
import de.lorbevex.ekz.onleihe.fragment.RetainedStateFragment;
import de.lorbevex.ekz.onleihe.viewmodel.PositionedView;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.SearchViewFactory;
import de.lorbevex.ekz.onleihe.viewmodel.SelectedTabSearchView;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.util.AudioPlayer;
import de.lorbevex.ekz.onleihe.util.ObjectCache;

import java.util.Collections;

public class DocumentDetailsActivity extends TabBarActivity implements DocumentDetailsViewModel.PreviewStopListener {

    /**
     * Tag for the RetainedStateFragment that holds the view model.
     */
    private static final String stateKey = DocumentDetailsActivity.class.getName() + "$State";

    /**
     * A live view model cannot travel inside an intent, so createIntentFromViewModel stores it
     * here under a generated integer id and passes only that id as "viewModelId".
     */
    private static final ObjectCache<Integer, SearchView2> viewModelCache = new ObjectCache<Integer, SearchView2>(
                    ObjectCache.getDefaultIdGenerator(), true);

    public static Intent createIntentFromViewModel(final Context context, final SearchView2 viewModel,
                    final int selectedIndex) {
        // documentId is null when there is no entry at selectedIndex; the forward link still goes
        // into the intent, so createViewModel can rebuild the search if the cache has lost the
        // model.
        final SearchEntryViewModel entryViewModel = viewModel.getItem(selectedIndex);
        final String documentId = entryViewModel != null ? entryViewModel.getEntry().documentId : null;
        final Intent result = createSearchIntent(context, viewModel.getForwardLink(), selectedIndex, documentId,
                        viewModel.getTotalResultCount());
        result.putExtra("viewModelId", viewModelCache.put(viewModel).intValue());
        return result;
    }

    public static Intent createSearchIntent(final Context context, final EnrichedForwardLinkRequest<SearchRequest> forwardLink,
                                            final int selectedIndex, final String documentId, final int totalCountHint) {
        final Intent result = new Intent(context, DocumentDetailsActivity.class);
        result.putExtra("searchRequestForwardLink", forwardLink);
        result.putExtra("searchResultPosition", selectedIndex);
        result.putExtra("totalCountHint", totalCountHint);
        result.putExtra("documentId", documentId);
        return result;
    }

    public static Intent createDocumentIntent(final Context context, final String documentId) {
        // With only a document id, createViewModel builds a one-hit search for it.
        final Intent result = new Intent(context, DocumentDetailsActivity.class);
        result.putExtra("documentId", documentId);
        return result;
    }

    private ToolbarPagerBinding binding;
    private PositionedView viewModel2;
    private Observable.OnPropertyChangedCallback propertyCallback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_document_details);

        // Looked up under stateKey; after a configuration change it already holds the earlier view
        // model, so the block below is skipped.
        final RetainedStateFragment stateFragment = RetainedStateFragment.getOrCreate(
                        getSupportFragmentManager(), viewModel2, stateKey);

        if (stateFragment.getState() == null) {
            // create the viewModel only the first time; afterwards the state fragment keeps it.
            viewModel2 = createViewModel(this, getIntent());
            // Null means the extras hold neither a request nor a document id, so there is nothing
            // to show.
            if (viewModel2 == null) {
                finish();
                return;
            }
            stateFragment.setState(viewModel2);
            final ResultListFragment list = (ResultListFragment) getSupportFragmentManager().findFragmentById(
                            R.id.fragmentResultList);
            if (list != null) {
                list.setViewModel(viewModel2);
            }
        }

        // Read back from the state fragment, whether it was just created or retained.
        viewModel2 = (PositionedView) stateFragment.getState();
        if (viewModel2 == null) {
            finish();
            stopAudio();
            return;
        }
        propertyCallback = new Observable.OnPropertyChangedCallback() {
            // Zero results leave nothing to page through, so audio stops and the screen closes;
            // the callback is removed in onDestroy because the retained model outlives this
            // activity.
            @Override
            public void onPropertyChanged(final Observable sender, final int propertyId) {
                if ((viewModel2 != null) && (viewModel2.getTotalResultCount() == 0)) {
                    stopAudio();
                    finish();
                }
            }
        };
        viewModel2.addOnPropertyChangedCallback(propertyCallback);

        binding.setFilterModel(viewModel2);
        binding.setClickListener(this::onCloseClicked);
        binding.setFragmentManager(getSupportFragmentManager());

        ViewCompat.setOnApplyWindowInsetsListener(binding.viewPager, this::applyInsets);

    }

    private void onCloseClicked(final View close) {
        stopAudio();
        finish();
    }

    /**
     * Default inset handling runs first; if it leaves the insets unconsumed, every page child
     * receives the same insets instead of stopping at the first child. The system-window insets
     * count as consumed if any child consumed them.
     */
    private WindowInsetsCompat applyInsets(final View v, final WindowInsetsCompat compatInsets) {
        final WindowInsetsCompat insets = ViewCompat.onApplyWindowInsets(v, compatInsets);
        if (insets.isConsumed()) {
            return insets;
        }
        boolean consumed = false;
        for (int i = 0; i < binding.viewPager.getChildCount(); i++) {
            final View child = binding.viewPager.getChildAt(i);
            if (ViewCompat.dispatchApplyWindowInsets(child, insets).isConsumed()) {
                consumed = true;
            }
        }
        return consumed ? insets.consumeSystemWindowInsets() : insets;
    }

    @Override
    protected void onStart() {
        super.onStart();
        viewModel2.start();
    }

    @Override
    public void onPreviewStopped() {
        ((CustomFontButton) findViewById(R.id.btnAudioPreview)).refreshDrawableState();
    }

    @Override
    protected void onDestroy() {
        binding.viewPager.setAdapter(null);
        if (viewModel2 != null && propertyCallback != null) {
            viewModel2.removeOnPropertyChangedCallback(propertyCallback);
        }
        if (!isChangingConfigurations()) {
            stopAudio();
            if (viewModel2 != null) {
                viewModel2.clearSelection();
            }
        }
        super.onDestroy();
    }

    private void stopAudio() {
        final AudioPlayer audioPlayer = AudioPlayer.getInstance();
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    private static PositionedView createViewModel(final Context context, final Intent intent) {
        // Tries the cached view model first, then a supplied search request, then a search built
        // from the document id, and returns null without extras or when neither a request nor an
        // id is present.
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        final int position = extras.getInt("searchResultPosition", 0);
        final int totalCountHint = extras.getInt("totalCountHint", 0);
        final String documentId = extras.getString("documentId");

        // first check if viewModel is in cache...
        if (extras.containsKey("viewModelId")) {
            final int viewModelId = extras.getInt("viewModelId");
            final SearchView2 model = viewModelCache.get(viewModelId);
            // When the cache no longer holds the model, this falls through to the request in the
            // extras.
            if (model != null) {
                return new SelectedTabSearchView(model, position, totalCountHint);
            }
        }
        EnrichedForwardLinkRequest<SearchRequest> request = extras.getParcelable("searchRequestForwardLink");
        if (request == null) { // ...then check if some search request has been supplied...
            if (documentId == null) { // ... in worst case, neither documentId ...
                return null;
            }
            // ... nor requestBody is supplied: try to construct request using
            // documentId.

            final ForwardLink forwardLink = new ForwardLink();

            // from 0 and size 1 with a single id form a search that returns only this document.
            final SearchRequest searchRequest = new SearchRequest();
            searchRequest.from = 0;
            searchRequest.size = 1;
            searchRequest.dids = Collections.singletonList(documentId);

            forwardLink.body = (JsonObject) Serialization.getGson()
                                                         .toJsonTree(searchRequest);
            request = new EnrichedForwardLinkRequest<>(forwardLink);
        }

        final SearchViewFactory.DefaultSearchViewFactory factory = new SearchViewFactory.DefaultSearchViewFactory(context.getApplicationContext());
        final SearchView2 topicSearchView = factory.createTopicSearchView(null, request);

        final SelectedTabSearchView selectedTabSearchView = new SelectedTabSearchView(topicSearchView, position,
                        totalCountHint);
        // The view model starts at the intent's position; when the search reports where documentId
        // actually lies, the callback moves it there.
        selectedTabSearchView.search(position, documentId,
                        (foundDocumentId, foundPosition) -> applyPosition(selectedTabSearchView, foundDocumentId, foundPosition));
        return selectedTabSearchView;
    }

    private static void applyPosition(final PositionedView viewModel, final String documentId, final int position) {
        // Only the reported position is applied; the found document id goes unused.
        viewModel.setPosition(position);
    }

}
