/*
 * Shows a spinner of the navigation kinds that the current reader's book offers, with a tree list
 * below it holding the entries of the chosen kind; tapping an entry switches to the reader view
 * and jumps to that entry's location. Both a spinner selection and the fragment becoming visible
 * run refreshNavList. That method rebuilds the spinner only when the reader's navigation object is
 * a different instance, and it builds one Tree and TreeAdapter per kind on first use, indexed by
 * spinner position. The views from onCreateView must exist before any refresh, and setHost must be
 * called before onItemSelected4 runs.
 */
package de.lorbevex.ekz.onleihe.reader.fragments;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity.ViewMode;
import de.lorbevex.ekz.onleihe.reader.R;
import de.lorbevex.ekz.onleihe.reader.reader.NavigationItem;
import de.lorbevex.ekz.onleihe.reader.reader.NavigationItem.NavigationItemType;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderNavigation;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.utils.Tree;
import de.lorbevex.ekz.onleihe.reader.utils.Tree.Node;
import de.lorbevex.ekz.onleihe.reader.utils.TreeAdapter;
import de.lorbevex.ekz.onleihe.reader.utils.TreeAdapter.NodeClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for navigation items.
 * 
 */
public class NavigationItemsFragment extends BaseReaderFragment {

  /**
   * Array of Navigation labels.
   */
  private static final String[] navLabels =
    {
        ReaderMainActivity.getContext().getString(R.string.STRING_TABLE_OF_CONTENTS),
        ReaderMainActivity.getContext().getString(R.string.STRING_PAGE_LIST),
        ReaderMainActivity.getContext().getString(R.string.STRING_LANDMARKS),
        ReaderMainActivity.getContext().getString(R.string.STRING_LIST_OF_TABLES),
        ReaderMainActivity.getContext()
                          .getString(R.string.STRING_LIST_OF_ILLUSTRATIONS),
        ReaderMainActivity.getContext().getString(R.string.STRING_LIST_OF_FIGURES) };

  /**
   * Selected Item Index in Spinner list.
   */
  private int selectedIndex = -1;

  /**
   * Spinner list view.
   */
  private Spinner navSpinner;

  /**
   * Root navigation list view.
   */
  private ListView navList;

  /**
   * Current Reader navigation reference.
   */
  private WeakReference<ReaderNavigation> readerRef =
    new WeakReference<ReaderNavigation>(null);

  /**
   * Number of navigation points.
   */
  private int navCount = 0;

  /**
   * List of navigation points.
   */
  private List<NavigationItemType> navItems =
    new ArrayList<NavigationItemType>();

  /**
   * Array of navigation trees.
   */
  private Tree[] navItemLists;

  /**
   * Array of navigation adapters.
   */
  private TreeAdapter[] navAdapters;

  /**
   * View label.
   */
  private TextView labelView;

  /**
   * Null until setHost is called; onItemSelected4 dereferences it.
   */
  private WeakReference<ReaderViewFragment> hostRef;

  /**
   * Creates an instance of the fragment.
   */
  public NavigationItemsFragment() {

    // Fills the drawer adapter and title that BaseReaderFragment declares.
    drawerAdapter = new DrawerAdapter(this);
    title = ReaderMainActivity.getContext().getString(R.string.STRING_NAVIGATION_ITEMS);
  }

  /**
   * sets the host fragment.
   * 
   * @param host
   *          the host fragment.
   */
  public void setHost(ReaderViewFragment host) {

    this.hostRef = new WeakReference<ReaderViewFragment>(host);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView =
      inflater.inflate(R.layout.rmsdk__fragment_navigation_items, container, false);
    currentSection = ViewMode.CONTENTS_VIEW;

    navSpinner = (Spinner) rootView.findViewById(R.id.rmsdk__spinnerNavItemList);
    // Every spinner pick goes through refreshNavList, which skips work when the position has not
    // changed.
    navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position,
                                 long id) {

        refreshNavList();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    navList = (ListView) rootView.findViewById(R.id.rmsdk__lstNavItems);

    return rootView;
  }

  @Override
  public void onItemSelected4(int position) {

    // Passes the host fragment and activity to the shared toolbar handler; this fails if setHost
    // was never called.
    ReaderMainActivity.handleToolbarAction(position, this, hostRef.get(),
                                        (ReaderMainActivity) activity);
  }

  @Override
  public void onThemeChanged(ReadingTheme theme) {

    // not used here.
  }

  /**
   * Populates the NavItems with the types offered by the given navigation.
   * 
   * @param navigation
   *          the navigation component.
   */
  private void populateNavItems(ReaderNavigation navigation) {

    navCount = 0;
    navItems.clear();

    if (navigation != null) {

      // Walks each kind below MAX by position in values() and keeps those the navigation reports,
      // e.g. TOC and LANDMARKS give navItems [TOC, LANDMARKS] and navCount 2.
      for (int i = 0; i < NavigationItem.NavigationItemType.MAX.getNumVal(); i++) {

        NavigationItemType component =
          NavigationItem.NavigationItemType.values()[i];

        if (navigation.hasNavigationItems(component)) {

          navItems.add(component);
          navCount++;
        }
      }
    }

    selectedIndex = -1;

    // When no kind is offered, a single TOC entry with the placeholder spinner is used; a later
    // refresh with a non-null navigation still asks it for the TOC list at position 0.
    if (navCount == 0) {

      navCount = 1;
      navItems.add(NavigationItem.NavigationItemType.TOC);

      navItemLists = new Tree[navCount];
      navAdapters = new TreeAdapter[navCount];

      navSpinner.setAdapter(new NoTocSpinnerAdapter());
      // The list stays empty until refreshNavList loads the chosen kind.
      navList.setAdapter(null);
    } else {

      navItemLists = new Tree[navCount];
      navAdapters = new TreeAdapter[navCount];

      navSpinner.setAdapter(new ChapterSpinnerAdapter());
      navList.setAdapter(null);
    }
  }

  /**
   * Refreshes the Navigation list.
   */
  private void refreshNavList() {

    if (navList != null) {

      ReaderBase reader = ReaderMainActivity.getCurrentReader();
      ReaderNavigation navigation =
        (reader != null ? reader.getReaderNavigation() : null);

      // With no reader or navigation, the spinner shows the placeholder and the reference is
      // cleared, so any navigation seen later counts as new.
      if (navigation == null) {

        populateNavItems(null);
        readerRef = new WeakReference<ReaderNavigation>(null);
        Log.e("com.example.reader", "Invalid Reader object. Cannot populate Navigation items.");
        return;
      }

      // A different instance, such as from another opened book, drops all cached trees by
      // rebuilding the arrays.
      if (readerRef.get() != navigation) {

        populateNavItems(navigation);
        readerRef = new WeakReference<ReaderNavigation>(navigation);
      }

      int newSelectedIndex = navSpinner.getSelectedItemPosition();

      // After a rebuild selectedIndex is -1, so this only skips a repeat pick for the same
      // navigation.
      if (selectedIndex == newSelectedIndex) {

        Log.d("com.example.reader",
              "Skipping Navigation item reload as option did not change.");
        return;
      }

      selectedIndex = newSelectedIndex;

      // The first visit to a position fetches its tree and builds its adapter; later visits reuse
      // both.
      if (navItemLists[selectedIndex] == null) {

        navItemLists[selectedIndex] =
          navigation.getNavigationList(navItems.get(selectedIndex));
        navAdapters[selectedIndex] =
          new TreeAdapter(getActivity(),
                                     navItemLists[selectedIndex],
                                     new ItemClickListener());
      }

      navAdapters[selectedIndex].notifyDataSetChanged();
      navList.setAdapter(navAdapters[selectedIndex]);
      navList.invalidate();

    } else {

      Log.e("com.example.reader", "mLstNavItems is null");
    }
  }

  /**
   * Adapter for populated navigation items.
   * 
   */
  private class ChapterSpinnerAdapter extends BaseAdapter implements
                                                        SpinnerAdapter {

    public ChapterSpinnerAdapter() {

    }

    @Override
    public int getCount() {

      return navItems.size();
    }

    @Override
    public Object getItem(int i) {

      return navItems.get(i);
    }

    @Override
    public long getItemId(int i) {

      return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {

      // A new TextView is built on every call and the recycled view is ignored; padding is in
      // pixels, text size in sp.
      labelView =
        new TextView(getActivity().getApplication().getApplicationContext());
      // Maps the position to its kind, then to its label, e.g. position 1 holding LANDMARKS shows
      // navLabels[LANDMARKS.getNumVal()].
      labelView.setText(navLabels[navItems.get(position).getNumVal()]);
      labelView.setTextColor(getResources().getColor(R.color.rmsdk__default_text_color));
      labelView.setPadding(30, 20, 30, 20);
      labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      labelView.setGravity(Gravity.CENTER);
      return labelView;
    }
  }

  /**
   * Default adapter for navigation items.
   * 
   */
  private class NoTocSpinnerAdapter extends BaseAdapter implements
                                                      SpinnerAdapter {

    public NoTocSpinnerAdapter() {

    }

    @Override
    public int getCount() {

      // Always one row: the "no table of contents" label, backed by the single TOC entry in
      // navItems.
      return 1;
    }

    @Override
    public Object getItem(int position) {

      return NavigationItem.NavigationItemType.TOC;
    }

    @Override
    public long getItemId(int position) {

      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      labelView =
        new TextView(getActivity().getApplication().getApplicationContext());
      labelView.setText(getString(R.string.STRING_NO_TABLE_OF_CONTENTS));
      labelView.setTextColor(getResources().getColor(R.color.rmsdk__default_text_color));
      labelView.setPadding(30, 20, 30, 20);
      labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      labelView.setGravity(Gravity.CENTER);

      return labelView;
    }
  }

  /**
   * Click listeners for Navigaton items.
   * 
   */
  class ItemClickListener implements NodeClickListener {

    @Override
    public void onNodeClick(View view, Node node) {

      try {

        // Nodes that are not NavigationItem instances throw here and are only logged by the catch
        // below.
        NavigationItem item = (NavigationItem) node;

        String target = item.getLocation();

        if (target != null && !target.isEmpty()) {

          // The reader view is shown before navigating; the current reader is assumed non-null
          // once a target exists.
          ReaderBase reader = ReaderMainActivity.getCurrentReader();
          ((ReaderMainActivity) getActivity()).showView(ViewMode.READER_VIEW);
          reader.getReaderNavigation().navigateToBookmark(target);
        } else {

          Log.d("com.example.reader", "NavItemClickListener: Empty target url. "
                     + "Can't navigate to location.");
        }

      } catch (ClassCastException e) {

        Log.e("com.example.reader", "Exception in NavItemClickListener");
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {

    super.onHiddenChanged(hidden);
    // Refreshes only when the fragment is shown, so a reader swapped in while it was hidden is
    // picked up then.
    if(!hidden){
      
      refreshNavList();
    }
    // Reports to the activity whether the contents view is visible, on both showing and hiding.
    ReaderMainActivity.setContentsVisible(!hidden);
  }
}
