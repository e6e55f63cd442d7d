/*
 * Shows one level of a category tree as a list and lets the user move through it.
 * startWebserviceRequest asks a background task for the subcategories of parentId. The answer
 * comes back through webServiceReceiver into onReceiveResult, and fillList turns it into adapter
 * rows. The level (ebene), parent id and name, selected row and category are loaded in onCreate,
 * replaced by updateCurrentCategoryData and written back in onSaveInstanceState. The host activity
 * must implement CategoryListFragmentInterface, and it is cast to Rummage to start and stop the
 * progress indicator.
 */
package de.lorbevex.ekz.onleihe.gui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.CategoryAdapter;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.gui.Rummage;
import de.lorbevex.ekz.onleihe.gui.SearchResult;
import de.lorbevex.ekz.onleihe.gui.Start;
import de.lorbevex.ekz.onleihe.model.Category;
import de.lorbevex.ekz.onleihe.model.CategoryHeader;
import de.lorbevex.ekz.onleihe.model.ListItem;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CategoryListFragment extends Fragment implements AdapterView.OnItemClickListener,
        WSResultReceiver.Receiver {

    private static final String TAG = "CategoryListFragment";

    /**
     * NAV_MODE_MISSING is the default read from an intent that has no navMode extra; only UP and
     * DOWN change state in updateCurrentCategoryData.
     */
    public static final int NAV_MODE_MISSING = -1;
    public static final int NAV_MODE_INIT = 0;
    public static final int NAV_MODE_UP = 1;
    public static final int NAV_MODE_DOWN = 2;
    public static final int NAV_MODE_BACK = 3;

    /**
     * This is the container passed to onCreateView, not the inflated layout. Both the list and the
     * show-all button are looked up through it.
     */
    private ViewGroup mContainer;
    private Activity mActivity;
    private Intent mActivityIntent;
    CategoryListFragmentInterface categoryListFragmentInterface;

    private View selectedView;
    private Category mCategory;
    private ListView mListView;
    private ProgressDialog pDialog;
    private WSResultReceiver webServiceReceiver;
    private String selectedItemId;
    private Hashtable<String, String> bereiche;
    private String[] catNames;

    /**
     * Depth in the category tree, where 0 is the root. The root gets extra fixed rows in fillList
     * and no show-all button.
     */
    private int ebene = 0;
    private String parentId;
    private String parentName;
    private List<Category> catList;
    private int selectedItem = -1;
    /**
     * Adapter row to highlight, or -1 for none. Row indices include the header rows that fillList
     * inserts.
     */
    private int selectedViewPosition = -1;
    private int mNavMode = NAV_MODE_INIT;

    private CategoryAdapter adapter;

    public OnleiheApplication app = null;
    /**
     * Kept so that onDestroy can cancel a request that is still running.
     */
    private WSClientAsyncTask mWSClientAsyncTask;

    /**
     * Checks if the given Activity implements the necessary
     * <code>CategoryListFragmentInterface</code> to react on this Fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mActivityIntent = activity.getIntent();
        app = (OnleiheApplication) mActivity.getApplication();
        // The cast throws ClassCastException if the activity does not implement the callback
        // interface, so attaching fails early instead of failing on the first click.
        categoryListFragmentInterface = (CategoryListFragmentInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mNavMode = savedInstanceState.getInt("navMode", NAV_MODE_INIT);
            ebene = savedInstanceState.getInt("ebene", 0);
            parentId = savedInstanceState.getString("parentId", null);
            parentName = savedInstanceState.getString("parentName", null);
            // The fallback 1 is the first row after the top header. At the root, that row is the
            // fixed "neu" category.
            selectedViewPosition = savedInstanceState.getInt("selectedViewPosition", 1);
            mCategory = savedInstanceState.getParcelable("category");
        } else if (mActivityIntent != null) {
            selectedViewPosition = mActivityIntent.getIntExtra("selectedViewPosition", -1);
            // The level comes as a String extra. A non-numeric value makes parseInt throw
            // NumberFormatException.
            String ebeneString = mActivityIntent.getStringExtra("ebene");
            if (ebeneString != null)
                ebene = Integer.parseInt(ebeneString);
            parentId = mActivityIntent.getStringExtra("parentId");
            parentName = mActivityIntent.getStringExtra("parentName");
        }

        // The Handler is created on the calling thread, which is the main thread here, so
        // onReceiveResult runs there and may touch views.
        webServiceReceiver = new WSResultReceiver(new Handler());
        webServiceReceiver.setReceiver(this);
        if (selectedView != null) {
            selectedView = null;
        }
        // The subcategory request starts at once, so the list is filled only after the
        // asynchronous result arrives.
        updateView(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = container;
        return inflater.inflate(R.layout.category_list_fragment, mContainer, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is reattached on every resume because onPause detaches it.
        // Results that arrive while paused are not delivered here.
        if (webServiceReceiver == null)
            webServiceReceiver = new WSResultReceiver(new Handler());
        webServiceReceiver.setReceiver(this);

        // Show the "show all" button only on sub levels in single-fragment mode
        Button showAllButton = (Button) mContainer.findViewById(R.id.showallbutton);
        // With several fragments on screen the button stays hidden, and the root level never shows
        // it.
        if (ebene > 0 && !categoryListFragmentInterface.hasMultipleFragments()) {
            showAllButton.setVisibility(View.VISIBLE);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The intent is only prepared here. The host decides in onShowAllClick how to
                    // open the search result.
                    final Intent intent = new Intent(getActivity(), SearchResult.class);
                    intent.putExtra("libId", app.getLibraryId());
                    intent.putExtra("categoryId", parentId);
                    intent.putExtra("categoryTitle", parentName);
                    intent.putExtra("command", Constants.SR_COMMAND_CATEGORY);
                    categoryListFragmentInterface.onShowAllClick(view, intent);
                }
            });
        } else {
            showAllButton.setVisibility(View.GONE);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching stops results from reaching a paused fragment. onResume attaches the receiver
        // again.
        webServiceReceiver.setReceiver(null);
        if (adapter != null) {
            // The adapter reference is dropped here, and fillList creates a new one when the next
            // result arrives.
            adapter = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ebene", ebene);
        outState.putString("parentId", parentId);
        outState.putString("parentName", parentName);
        outState.putInt("selectedViewPosition", selectedViewPosition);
        // The category is optional state. onCreate then reads null for it.
        if (mCategory != null)
            outState.putParcelable("category", mCategory);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWSClientAsyncTask != null) {
            // Passing true allows the running task thread to be interrupted, not just marked as
            // cancelled.
            mWSClientAsyncTask.cancel(true);
            mWSClientAsyncTask = null;
        }
        if (adapter != null) {
            adapter = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        webServiceReceiver.setReceiver(null);
        // The receiver is set to null so it holds no reference to the fragment. onResume builds a
        // new one if the fragment returns.
        webServiceReceiver = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // Only a menu item whose non-empty title equals the current parent name is handled by the
        // host. Every other item goes to the default handling.
        if (item.getTitle() != null && item.getTitle().length() > 0 && item.getTitle().equals(parentName)) {
            categoryListFragmentInterface.onOptionItemClick(item);
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
        case Constants.WS_REQUEST_FINISHED:
            ((Rummage) mActivity).stopWebserviceProgressIndicator();
            // The list is taken from the "result" key of the bundle. fillList copes with null or
            // empty results by showing only the header rows.
            catList = resultData.getParcelableArrayList("result");
            fillList();
            if (pDialog != null && pDialog.isShowing()) {
                try {
                    pDialog.dismiss();
                } catch (Exception e) {
                }
            }
            break;
        case Constants.WS_REQUEST_ERROR:
            ((Rummage) mActivity).stopWebserviceProgressIndicator();
            if (pDialog != null && pDialog.isShowing()) {
                try {
                    pDialog.dismiss();
                } catch (Exception e) {
                }
            }
            if (mActivity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // Because the dialog cannot be cancelled, the user has to press OK, which starts
                // the Start activity.
                builder.setMessage(R.string.webserviceerror).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final Intent intent = new Intent(getActivity(), Start.class);
                                startActivity(intent);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (categoryListFragmentInterface.hasMultipleFragments()) {
            if (selectedView == null && selectedViewPosition != -1) {
                // getChildAt takes an index among the visible children, so the first visible
                // adapter position is subtracted. For example, position 7 with first visible row 5
                // gives child 2. The result is null if that row is off screen.
                selectedView = parent.getChildAt(selectedViewPosition - parent.getFirstVisiblePosition());

            }
            if (selectedView != null) {
                // The previous highlight is reset to white before the new row is marked blue, so
                // only one row looks selected.
                selectedView.setBackgroundColor(getResources().getColor(R.color.white));
            }
            view.setBackgroundColor(getResources().getColor(R.color.blue));
            selectedView = view;
            selectedViewPosition = position;
        }
        // The host is always told about the click, in single- and multi-fragment mode alike,
        // together with the current level.
        categoryListFragmentInterface.onCategoryListItemClick(parent, view, position, id, ebene);
    }

    private void fillList() {
        List<ListItem> items = new ArrayList<ListItem>();
        // At the root, a header and three fixed categories with ids "0", "1" and "2" come before
        // the themes header. The host's navigation drawer is also refreshed.
        if (ebene == 0) {
            categoryListFragmentInterface.updateNavigationDrawer();
            items.add(new CategoryHeader(mActivity.getString(R.string.bereich_header_aktuell)));
            items.add(new Category("0", mActivity.getString(R.string.bereich_neu), false));
            items.add(new Category("1", mActivity.getString(R.string.bereich_best), false));
            items.add(new Category("2", mActivity.getString(R.string.bereich_back), false));
        }
        items.add(new CategoryHeader(mActivity.getString(R.string.bereich_header_themen)));
        List<Category> tempCategoryList = catList;
        int length = tempCategoryList != null ? tempCategoryList.size() : 0;
        if (catList != null && length > 0) {
            for (int i = 0; i < length; i++) {
                final Category cat = tempCategoryList.get(i);
                items.add(cat);
                // At sub levels the themes header is row 0, so catList entry i is row i+1. For
                // example, a match at i = 2 selects row 3.
                if (ebene > 0 && mCategory != null && (mCategory.id.equals(cat.id))) {
                    selectedViewPosition = i + 1;
                }
            }
        } else {
            Log.e(TAG, "Request for (Sub-)Category List of ID " + parentId + " (Name = " + parentName + ") was NULL or Empty!");
        }
        mListView = (ListView) mContainer.findViewById(android.R.id.list);
        if (mListView != null) {
            mListView.setOnItemClickListener(this);
            if (mActivity != null) {
                // A fresh adapter is built on every fill, and the saved selection is applied
                // before the adapter is set.
                adapter = new CategoryAdapter(mActivity, items);
                if (selectedViewPosition != -1)
                    adapter.setSelectedItem(selectedViewPosition);
                mListView.setAdapter(adapter);
            }
        }

    }

    /**
     * Reads navigation extras from the intent, copies them into the fragment's state for the UP
     * and DOWN modes, then always calls updateView. A null intent keeps the current state and only
     * refreshes.
     */
    public void updateCurrentCategoryData(Intent intent, Boolean startWebServiceCall) {
        if (intent != null) {
            int navModeNew = intent.getIntExtra("navMode", NAV_MODE_MISSING);
            String ebeneNewString = intent.getStringExtra("ebene");
            // A missing "ebene" extra means the root level, 0.
            int ebeneNew = 0;
            if (ebeneNewString != null) {
                ebeneNew = Integer.parseInt(ebeneNewString);
            }
            String parentIdNew = intent.getStringExtra("parentId");
            String parentNameNew = intent.getStringExtra("parentName");
            // The position from "selectedItemPosition" is stored both as the highlighted row and
            // as the selected item reported to the application.
            int categoryPositionNew = intent.getIntExtra("selectedItemPosition", -1);
            String categoryIdNew = intent.getStringExtra("selectedItemCategoryId");
            String categoryNameNew = intent.getStringExtra("selectedItemCategoryTitle");
            Category catNew = intent.getParcelableExtra("selectedItemCategory");

            switch (navModeNew) {
            // The MISSING, INIT and BACK modes only log. State stays as it is, but updateView
            // below still runs.
            case NAV_MODE_MISSING:
                Log.e(TAG, "Missing Nav Mode");
                break;
            case NAV_MODE_INIT:
                Log.e(TAG, "NAV_MODE_INIT: Not yet implemented");
                break;
            case NAV_MODE_UP:
                ebene = ebeneNew;
                parentId = parentIdNew;
                parentName = parentNameNew;
                // The old highlighted view belongs to the previous list, so it is dropped and
                // fillList highlights again by position.
                selectedView = null;
                selectedViewPosition = categoryPositionNew;
                mCategory = catNew;
                selectedItemId = categoryIdNew;
                selectedItem = categoryPositionNew;
                break;
            case NAV_MODE_DOWN:
                // When the intent names no selection at all, the remembered highlighted view is
                // also dropped. Otherwise it is dropped too, and the position is replaced.
                if (categoryIdNew == null && categoryNameNew == null && categoryPositionNew == -1 && catNew == null) {
                    ebene = ebeneNew;
                    parentId = parentIdNew;
                    parentName = parentNameNew;
                    selectedView = null;
                    selectedViewPosition = categoryPositionNew;
                    mCategory = catNew;
                    selectedItemId = categoryIdNew;
                    selectedItem = categoryPositionNew;
                } else {
                    ebene = ebeneNew;
                    parentId = parentIdNew;
                    parentName = parentNameNew;
                    selectedView = null;
                    selectedViewPosition = categoryPositionNew;
                    mCategory = catNew;
                    selectedItemId = categoryIdNew;
                    selectedItem = categoryPositionNew;
                }
                break;
            case NAV_MODE_BACK:
                Log.e(TAG, "NAV_MODE_BACK: Not yet implemented");
                break;
            }

        }

        updateView(startWebServiceCall);

    }

    public void updateView(Boolean startWebServiceCall) {
        // The level is mirrored into the application object, with the selected item passed as
        // text. For example, -1 becomes "-1".
        app.updateThemenEbene(ebene, parentId, parentName, selectedItemId, "" + selectedItem);
        updateActionBarTitle();

        // On first display at the root with several fragments and nothing selected, row 1 (the
        // first fixed category) is preselected.
        if (mNavMode == NAV_MODE_INIT && categoryListFragmentInterface.hasMultipleFragments() && ebene == 0
                && selectedViewPosition == -1) {
            selectedViewPosition = 1;
        }

        // Passing false refreshes the state and title without fetching the list again.
        if (startWebServiceCall) {
            startWebserviceRequest(parentId);
        }
    }

    public void updateActionBarTitle() {
        // A null or empty parent name, as at the root, falls back to the generic title string.
        if (parentName != null && !parentName.isEmpty()) {
            getActivity().getActionBar().setTitle(parentName);
        } else {
            getActivity().getActionBar().setTitle(R.string.an_rummage);
        }
    }

    public void deleteSelectedViewPosition() {
        // Only sub levels lose their selection. The root keeps its row.
        if (ebene != 0 && selectedViewPosition != -1) {
            selectedViewPosition = -1;
        }
    }

    /**
     * The argument, not the parentId field, decides which subcategories are requested.
     */
    public void startWebserviceRequest(String parentId) {
        ((Rummage) mActivity).startWebserviceProgressIndicator();
        final Intent intent = new Intent(getActivity(), WSClientAsyncTask.class);
        // The receiver travels inside the intent so the task can report WS_REQUEST_FINISHED or
        // WS_REQUEST_ERROR back to onReceiveResult.
        intent.putExtra("receiver", webServiceReceiver);
        intent.putExtra("libId", app.getLibraryId());
        intent.putExtra("command", "getSubCategories");
        intent.putExtra("parentId", parentId);
        // The task gets a two-element array: index 0 is the request intent and index 1 is the
        // activity.
        final Object[] webServiceParams = new Object[2];
        webServiceParams[0] = intent;
        webServiceParams[1] = getActivity();

        mWSClientAsyncTask = new WSClientAsyncTask(mActivity);
        mWSClientAsyncTask.execute(webServiceParams);
    }

    public int getEbene() {
        return ebene;
    }

    public String getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        this.mCategory = category;
    }

    public int getmNavMode() {
        return mNavMode;
    }

    public void setmNavMode(int mNavMode) {
        this.mNavMode = mNavMode;
    }

    /**
     * Callback interface that needs to be implemented by the {@link Activity}
     * for which this Fragment is used
     * 
     */
    public interface CategoryListFragmentInterface extends FragmentInterface {

        /**
         * This method will be called when an item in the list is selected.
         * Parent fragment should implement this callback method
         * 
         * @param parent
         * @param view
         * @param position
         * @param id
         * @param ebene
         */
        public void onCategoryListItemClick(AdapterView<?> parent, View view, int position, long id, int ebene);

        /**
         * Called for a menu item whose title equals the current parent name.
         */
        public void onOptionItemClick(MenuItem item);

        /**
         * Receives a prepared SearchResult intent carrying the library id, category id and title,
         * and the category command.
         */
        public void onShowAllClick(View view, Intent intent);

        /**
         * Called each time the root level list is filled.
         */
        public void updateNavigationDrawer();

    }

}
