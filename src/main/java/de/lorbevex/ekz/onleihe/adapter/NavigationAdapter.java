package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.a.a.a_2;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.SearchResponse;
import de.lorbevex.ekz.onleihe.binding2.BaseItemBinding;
import de.lorbevex.ekz.onleihe.fragment.AccountFragment;
import de.lorbevex.ekz.onleihe.fragment.BaseTabFragment;
import de.lorbevex.ekz.onleihe.fragment.BrowseFragment;
import de.lorbevex.ekz.onleihe.fragment.InfoTabsFragment;
import de.lorbevex.ekz.onleihe.fragment.SearchResultsFragment;
import de.lorbevex.ekz.onleihe.media.MediaCategories.MediaCategory;
import de.lorbevex.ekz.onleihe.model.FacetEntry;
import de.lorbevex.ekz.onleihe.model.FacetGroup;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.viewmodel.NavigationItemViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Class NavigationAdapter. */
public class NavigationAdapter extends a_2<NavigationAdapter.NavigationItem> {

	/** The Constant TAG. */
	private static final String TAG = "de.lorbevex.ekz.onleihe.b.l";

	/** The view model. */
	private ThemeViewModel viewModel;

	/** The callbacks. */
	private Callbacks callbacks;

	/** The supported media version types storage. */
	private SupportedMediaVersionTypesStorage mediaTypesStorage;

	/** The preference store. */
	private PreferenceStore preferenceStore;

	/** The backend. */
	private SearchService backend;

	/** The selected id. */
	private int selectedId = -1;

	/** The loading callback. */
	private LoadingCallback loadingCallback;

	/**
	 * Instantiates a new navigation adapter.
	 *
	 * @param context
	 *            the context
	 * @param callbacks
	 *            the callbacks
	 * @param viewModel
	 *            the view model
	 * @param preferenceStore
	 *            the preference store
	 * @param backend
	 *            the backend
	 * @param loadingCallback
	 *            the loading callback
	 */
	public NavigationAdapter(Context context, Callbacks callbacks, ThemeViewModel viewModel, PreferenceStore preferenceStore, SearchService backend, LoadingCallback loadingCallback) {
		super(context);
		this.viewModel = viewModel;
		this.callbacks = callbacks;
		// The media types storage reads its own PreferenceStore made from the context, not the
		// store passed in, which is used for the current library.
		this.mediaTypesStorage = new SupportedMediaVersionTypesStorage(PreferenceStore.create(mContext));
		this.preferenceStore = preferenceStore;
		this.backend = backend;
		this.loadingCallback = loadingCallback;
		setMode(1);
	}

	@Override
	public c_2 onCreateViewHolder(
			ViewGroup parent, int type) {
		// The view type picks both the holder class and the font style: headers (TYPE_ACCOUNT) get
		// the flag true, child items false.
		BaseItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(mContext), R.layout.list_item_navigation, parent, false);
		binding.setItem(viewModel);
		if (type != NavigationAdapter.NavigationItem.TYPE_ACCOUNT) {
			binding.setItemViewModel(new NavigationItemViewModel(mContext, false));
			return new ItemViewHolder(binding);
		} else {
			binding.setItemViewModel(new NavigationItemViewModel(mContext, true));
			return new AccountViewHolder(binding);
		}

	}

	@Override
	public void onBindViewHolder(c_2 vholder, int position) {
		// The casts hold only while onCreateViewHolder chooses the holder by this same view-type
		// test; changing one test without the other throws a ClassCastException.
		if (getItemViewType(position) != NavigationAdapter.NavigationItem.TYPE_ACCOUNT) {
			((ItemViewHolder) vholder).bindData(position);
		} else {
			((AccountViewHolder) vholder).ln(position);
		}
	}

	/**
	 * Builds the items.
	 *
	 * @param supportedMediaTypes
	 *            the supported media types
	 * @return the list
	 */
	private List<NavigationItem> buildItems(List<MediaCategory> supportedMediaTypes) {
		// List order defines the grouping. A TYPE_ITEM belongs to the nearest TYPE_ACCOUNT header
		// above it, because handleItemClick walks backwards to find it. Fixed ids are 0 to 8 and
		// 16 to 18; media items use their category sort order as id, so sort orders must not reuse
		// these.
		List<NavigationItem> navigationItems = new ArrayList<>();

		// Headers with no fragment class only move the highlight when clicked.
		navigationItems.add(new NavigationItem(0, NavigationItem.TYPE_ACCOUNT, getIcon(R.drawable.ic_nd_ebook), mContext.getString(R.string.navigation_my_media), null, null, false));
		navigationItems.add(new NavigationItem(1, NavigationItem.TYPE_ITEM, getIcon(R.drawable.ic_nd_arrow_down), mContext.getString(R.string.navigation_on_device),
				SearchResultsFragment.class, SearchResultsFragment.topicArguments(SearchRequest.TopicEnum.OnDevice)));
		navigationItems.add(new NavigationItem(2, NavigationItem.TYPE_ITEM, getIcon(R.drawable.ic_nd_mark), mContext.getString(R.string.navigation_lent),
				SearchResultsFragment.class, SearchResultsFragment.topicArguments(SearchRequest.TopicEnum.Lent)));
		navigationItems.add(new NavigationItem(3, NavigationItem.TYPE_ITEM, getIcon(R.drawable.ic_nd_bell), mContext.getString(R.string.navigation_reserved),
				SearchResultsFragment.class, SearchResultsFragment.topicArguments(SearchRequest.TopicEnum.Reserved)));
		navigationItems.add(new NavigationItem(4, NavigationItem.TYPE_ITEM, getIcon(R.drawable.ic_nd_paper), mContext.getString(R.string.navigation_wishlist),
				SearchResultsFragment.class, SearchResultsFragment.topicArguments(SearchRequest.TopicEnum.Wishlist)));
		// This header both takes the highlight and opens a fragment.
		navigationItems.add(new NavigationItem(5, NavigationItem.TYPE_ACCOUNT, getIcon(R.drawable.ic_nd_label), mContext.getString(R.string.navigation_recommandations),
				BrowseFragment.class, BrowseFragment.createRecommendationArguments()));
		navigationItems.add(new NavigationItem(6, NavigationItem.TYPE_ACCOUNT, getIcon(R.drawable.ic_nd_magnifier), mContext.getString(R.string.navigation_browse), null,
				null, false));
		navigationItems.add(new NavigationItem(7, NavigationItem.TYPE_ITEM, getIcon(R.drawable.ic_nd_cardview), mContext.getString(R.string.navigation_browse_all_card),
				BrowseFragment.class, null));
		navigationItems.add(new NavigationItem(8, NavigationItem.TYPE_ITEM, getIcon(R.drawable.ic_nd_listview), mContext.getString(R.string.navigation_browse_all_list),
				SearchResultsFragment.class, SearchResultsFragment.emptyArguments()));

		for (MediaCategory mt : supportedMediaTypes) {
			addMediaItem(navigationItems, mt.getSortOrder(), mt.getIconRes(), mt.getNavigationTitleRes(), mt.getTypeIds());
		}

		// The zero case has its own string because getQuantityString picks forms by each
		// language's plural rules, and most languages never use a "zero" form.
		int accountCount = LibraryAccounts.getInstance(mContext).getAccountCount();
		String mLabel;
		if (accountCount == 0) {
			mLabel = mContext.getResources().getString(R.string.navigation_account_zero);
		} else {
			mLabel = mContext.getResources().getQuantityString(R.plurals.navigation_account, accountCount, accountCount);
		}
		// The id must equal NavigationItem.ID_ACCOUNT, so AccountViewHolder relabels this row on
		// every bind.
		navigationItems.add(new NavigationItem(NavigationItem.ID_ACCOUNT, NavigationItem.TYPE_ACCOUNT, getIcon(R.drawable.ic_nd_person), mLabel, AccountFragment.class, null));
		navigationItems.add(new NavigationItem(17, NavigationItem.TYPE_ACCOUNT, getIcon(R.drawable.ic_nd_info), mContext.getString(R.string.navigation_about), InfoTabsFragment.class, null));
		// The exit row has no icon, label or fragment; handleItemClick detects it by ID_EXIT
		// instead.
		navigationItems.add(new NavigationItem(NavigationItem.ID_EXIT, NavigationItem.TYPE_ACCOUNT, null, null, null, null));
		return navigationItems;
	}

	/**
	 * Gets the icon.
	 *
	 * @param resourceId
	 *            the resource id
	 * @return the icon
	 */
	private Drawable getIcon(int resourceId) {
		return ContextCompat.getDrawable(mContext, resourceId);
	}

	/** The Class ItemViewHolder. */
	public class ItemViewHolder extends c_2 implements View.OnClickListener {

		/** The binding. */
		private BaseItemBinding binding;

		/**
		 * Instantiates a new item view holder.
		 *
		 * @param binding
		 *            the binding
		 */
		public ItemViewHolder(BaseItemBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
			this.binding.titleText.setOnClickListener(this);
		}

		/**
		 * Binds the item at the given position.
		 *
		 * @param position
		 *            the position
		 */
		public void bindData(int position) {
			binding.getItemViewModel().bind(bPz.get(position), selectedId);
		}

		/**
		 * On click.
		 *
		 * @param view
		 *            the view
		 */
		@Override
		public void onClick(View view) {
			handleItemClick(binding.getItemViewModel().getMenuItem());
		}

	}

	/** The Class AccountViewHolder. */
	public class AccountViewHolder extends a_3 implements View.OnClickListener {

		/** The binding. */
		private BaseItemBinding binding;

		/**
		 * Instantiates a new account view holder.
		 *
		 * @param binding
		 *            the binding
		 */
		public AccountViewHolder(BaseItemBinding binding) {
			super(binding.getRoot(), new ImageView(mContext));
			this.binding = binding;
			this.binding.titleText.setOnClickListener(this);
		}

		/**
		 * Binds the item at the given position, refreshing the account label.
		 *
		 * @param position
		 *            the position
		 */
		@Override
		public void ln(int position) {
			super.ln(position);
			NavigationItem navigationItem = bPz.get(position);
			// The label is recomputed on each bind so that a changed account count shows after
			// refreshItems without rebuilding the list.
			if (NavigationItem.ID_ACCOUNT == navigationItem.id) {
				String mLabel;
				int accountCount = LibraryAccounts.getInstance(mContext).getAccountCount();
				if (accountCount == 0) {
					mLabel = mContext.getResources().getString(R.string.navigation_account_zero);
				} else {
					mLabel = mContext.getResources().getQuantityString(R.plurals.navigation_account, accountCount,
							accountCount);
				}
				navigationItem.setLabel(mLabel);
			}
			binding.getItemViewModel().bind(navigationItem, selectedId);
		}

		/** On click. */
		@Override
		public void onClick(View view) {
			OY();
			handleItemClick(binding.getItemViewModel().getMenuItem());
		}

	}

	/**
	 * Handle item click.
	 *
	 * @param item
	 *            the item
	 */
	private void handleItemClick(NavigationItem item) {
		// Without callbacks, clicks do nothing and the selection stays as it was.
		if (callbacks != null) {
			switch (item.id) {
			// Exit never changes the selection or refreshes the list.
			case NavigationItem.ID_EXIT:
				if (LibraryAccounts.getInstance(mContext).hasActivePassword()) {
					callbacks.onExitWithPassword();
				} else {
					callbacks.onExitWithoutPassword();
				}
				break;
			default:
				// Example: clicking id 7 walks up to the browse header (id 6), so selectedId
				// becomes 6; clicking id 1 selects header 0. If no header lies above, or the item
				// is not in the list (indexOf gives -1, start -2), selectedId is unchanged.
				if (item.bPG == NavigationItem.TYPE_ITEM) {
					// a child item selects the header it belongs to
					int index = bPy.indexOf(item) - 1;
					for (; index >= 0; index--) {
						NavigationItem candiate = bPy.get(index);
						if (candiate.bPG == NavigationItem.TYPE_ACCOUNT) {
							NavigationAdapter.this.selectedId = candiate.id;
							break;
						}
					}
				} else {
					NavigationAdapter.this.selectedId = item.id;
				}
				// The highlight is redrawn before the fragment opens.
				refreshItems();
				if (item.clazz != null) {
					callbacks.openFragment(item.clazz, item.arguments, item.addToBackStack);
				}
				break;
			}
		}
	}

	/**
	 * Adds the media item.
	 *
	 * @param navigationItems
	 *            the navigation items
	 * @param id
	 *            the id
	 * @param iconRes
	 *            the icon res
	 * @param titleRes
	 *            the title res
	 * @param mediaTypeIds
	 *            the media type ids
	 */
	private void addMediaItem(List<NavigationItem> navigationItems, int id, int iconRes, int titleRes, ArrayList<String> mediaTypeIds) {
		navigationItems.add(new NavigationItem(id, NavigationItem.TYPE_ITEM, getIcon(iconRes), mContext.getString(titleRes), SearchResultsFragment.class,
				SearchResultsFragment.mediaFilterArguments(mediaTypeIds)));
	}

	/** Refresh items. */
	public void refreshItems() {
		// Rebinds every row, which also refreshes the account label and the highlight.
		notifyItemRangeChanged(0, getItemCount());
	}

	/**
	 * Sets the selected id.
	 *
	 * @param selectedId
	 *            the new selected id
	 */
	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
	}

	/**
	 * Gets the selected id.
	 *
	 * @return the selected id
	 */
	public int getSelectedId() {
		return selectedId;
	}

	/** Loads the supported media types and builds the navigation items. */
	public void loadNavigationItems() {
		// Loading is cleared either on the early return below or in onSearchFinished.
		this.loadingCallback.setLoading(true);
		CurrentLibrary currentLibrary = preferenceStore.getObject("currentLibrary", CurrentLibrary.class);
		// With no library chosen, only the fixed entries are shown, built synchronously without a
		// request.
		if (currentLibrary == null) {
			setItems(buildItems(Collections.<MediaCategory> emptyList()));
			refreshItems();
			this.loadingCallback.setLoading(false);
			return;
		}
		SearchRequest searchRequest = new SearchRequest();
		searchRequest.cid = currentLibrary.cid;
		searchRequest.lid = currentLibrary.lid;
		searchRequest.lang = TaskRunner.getLanguageCode(mContext);
		// An empty query with facets on and size 0 asks only for facet counts, with no hits.
		searchRequest.query = "";
		searchRequest.fac = true;
		searchRequest.from = 0;
		searchRequest.size = 0;
		searchRequest.returnTabs = false;
		searchRequest.sortOptions = false;
		searchRequest.filter = Collections.emptyList();
		// Response and error handlers only replace the items; refreshing and clearing the loading
		// state are left to onSearchFinished.
		TaskRunner.submit(SearchService.SearchEndpoints.search(backend, new EnrichedForwardLinkRequest<>(searchRequest))).done(this::onSearchResponse).fail(this::onSearchError).always(this::onSearchFinished);
	}

	/**
	 * On search response.
	 *
	 * @param searchResponse
	 *            the search response
	 */
	private void onSearchResponse(SearchResponse searchResponse) {
		List<MediaCategory> supportedMediaTypes = new ArrayList<>();
		// Missing facets yield no media entries, not an error.
		if (searchResponse != null && searchResponse.facets != null && searchResponse.facets.facets != null) {
			for (FacetGroup fg : searchResponse.facets.facets) {
				if ("media".equalsIgnoreCase(fg.key)) {
					for (FacetEntry fe : fg.entries) {
						// Only categories with at least one title appear; entries that match no
						// MediaCategory are dropped. Entries keep the facet order of the response.
						if (fe.count > 0) {
							MediaCategory category = MediaCategory.fromFacetEntry(fe);
							if (category != null) {
								supportedMediaTypes.add(category);
							}
						}
					}
				}
			}
		}
		setItems(buildItems(supportedMediaTypes));
	}

	/**
	 * On search error.
	 *
	 * @param t
	 *            the t
	 */
	private void onSearchError(Throwable t) {
		Log.e(TAG, "fetching media types for navigation drawer failed ", t);
		// After a failed request every category is offered, so the drawer never lacks media
		// entries.
		setItems(buildItems(new ArrayList<>(Arrays.asList(MediaCategory.values()))));
	}

	private void onSearchFinished(org.jdeferred.Promise.State subscritpion, SearchResponse response, Throwable t) {
		refreshItems();
		this.loadingCallback.setLoading(false);
	}

	/** The Interface Callbacks. */
	public interface Callbacks {

		/**
		 * Opens a fragment.
		 *
		 * @param clazz
		 *            the fragment class
		 * @param arguments
		 *            the arguments
		 * @param addToBackstack
		 *            the add to backstack
		 */
		void openFragment(Class<? extends BaseTabFragment> clazz, Bundle arguments, boolean addToBackstack);

		/** On exit with password. */
		void onExitWithPassword();

		/** On exit without password. */
		void onExitWithoutPassword();

	}

	/** The Class NavigationItem. */
	public static class NavigationItem extends a_2.b_2 {

		/** The Constant ID_ACCOUNT. */
		public static final int ID_ACCOUNT = 16;

		/** The Constant ID_EXIT. */
		public static final int ID_EXIT = 18;

		/** The Constant TYPE_ACCOUNT. */
		public static final int TYPE_ACCOUNT = 1000;

		/** The Constant TYPE_ITEM. */
		public static final int TYPE_ITEM = 1001;

		/** The id. */
		public int id;

		/** The icon. */
		public Drawable icon;

		/** The label. */
		public String label;

		/** The clazz. */
		public Class<? extends BaseTabFragment> clazz;

		/** The arguments. */
		public final Bundle arguments;

		/** The add to backstack. */
		public boolean addToBackStack;

		/**
		 * Instantiates a new navigation item.
		 *
		 * @param id
		 *            the id
		 * @param type
		 *            the type
		 * @param icon
		 *            the icon
		 * @param label
		 *            the label
		 * @param clazz
		 *            the clazz
		 * @param arguments
		 *            the arguments
		 */
		public NavigationItem(int id, int type, Drawable icon, String label, Class<? extends BaseTabFragment> clazz, Bundle arguments) {
			// This form always adds to the back stack.
			super(type);
			this.arguments = arguments;
			setup(id, icon, label, clazz, true);
		}

		/**
		 * Instantiates a new navigation item.
		 *
		 * @param id
		 *            the id
		 * @param type
		 *            the type
		 * @param icon
		 *            the icon
		 * @param label
		 *            the label
		 * @param clazz
		 *            the clazz
		 * @param arguments
		 *            the arguments
		 * @param addToBackStack
		 *            the add to backstack
		 */
		public NavigationItem(int id, int type, Drawable icon, String label, Class<? extends BaseTabFragment> clazz, Bundle arguments, boolean addToBackStack) {
			super(type);
			this.arguments = arguments;
			setup(id, icon, label, clazz, addToBackStack);
		}

		private void setup(int id, Drawable icon, String label, Class<? extends BaseTabFragment> clazz, boolean addToBackStack) {
			this.id = id;
			this.icon = icon;
			this.label = label;
			this.clazz = clazz;
			this.addToBackStack = addToBackStack;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	/**
	 * The Interface LoadingCallback.
	 */
	public interface LoadingCallback {

		/**
		 * Sets the loading state.
		 *
		 * @param loading
		 *            the new loading
		 */
		void setLoading(boolean loading);
	}
}
