package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter that builds one fragment per TabItem2 from its class name and arguments.
 */
public class TabPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

   /**
    * The context to create the fragments for.
    */
   private Context mContext;
   /**
    * The items this Adapter should render.
    */
   private List<TabItem2<T>> mItems;

   private final int idOffset;

   /**
    * Create a new {@link TabPagerAdapter}
    * @param context       The context for the fragments.
    * @param fm            The {@link FragmentManager}.
    * @param itemArgsList  A list of {@link TabItem2} to create the fragments.
    * @param idOffset The starting number to create the fragment id from the adapter position.
    */
   public TabPagerAdapter(Context context, FragmentManager fm, List<TabItem2<T>> itemArgsList, int idOffset) {
      super(fm);
      this.mContext = context;
      this.mItems = itemArgsList;
      this.idOffset = idOffset;
   }

   /**
    * Create a new {@link TabPagerAdapter}
    * @param context       The context for the fragments.
    * @param fm            The {@link FragmentManager}.
    * @param itemArgsList  A list of {@link TabItem2} to create the fragments.
    */
   public TabPagerAdapter(Context context, FragmentManager fm, List<TabItem2<T>> itemArgsList) {
      this(context, fm, itemArgsList, 0);
   }

   @Override
   public int getCount() {
      return this.mItems.size();
   }

   @Override
   public T getItem(int position) {
      // A new fragment is built on every call. FragmentPagerAdapter asks for one only when no
      // fragment with this page's id is already attached.
      return this.mItems.get(position).createFragment(this.mContext);
   }

   @Override
   public long getItemId(int position) {
      // A non-zero item id wins. An id of 0 falls back to idOffset plus position, so offset 100 at
      // position 2 gives 102. FragmentPagerAdapter derives the fragment tag from this id, so ids
      // must not repeat across pages, and that includes an explicit id equal to a fallback one.
      int id = this.mItems.get(position).getId();
      if (id != 0) {
         return id;
      } else {
         return this.idOffset + position;
      }
   }

   @Override
   public CharSequence getPageTitle(int position) {
      return this.mItems.get(position).getTitle();
   }

   /**
    * A helper class which holds the data to create a {@link T} fragment instance.
    */
   public static class TabItem2<T extends Fragment> {

      private int id;

      /**
       * The tab title.
       */
      private final CharSequence title;
      /**
       * The class name of the fragment class.
       */
      private final String className;
      /**
       * The arguments for the fragment instance.
       */
      private final Bundle args;

      /**
       * Create a new {@link TabItem2} with the given class name.
       * @param title     The tab title.
       * @param className The class name of the fragment.
       * @param args      The arguments for the fragment.
       * @param id The object id of this item.
       */
      public TabItem2(CharSequence title, String className, Bundle args, int id) {
         this.title = title;
         this.className = className;
         this.args = args;
         this.id = id;
      }

      /**
       * Create a new {@link TabItem2} with the given class name.
       * @param title     The tab title.
       * @param className The class name of the fragment.
       * @param args      The arguments for the fragment.
       * @param id The object id of this item.
       */
      public TabItem2(CharSequence title, Class<? extends T> className, Bundle args, int id) {
         // Passing a class keeps the fragment type checked at compile time, while the String
         // constructor accepts any name.
         this(title, className.getName(), args, id);
      }

      public int getId() {
         return this.id;
      }

      /**
       * Get the tab title.
       * @return The tab title as {@link CharSequence}
       */
      public CharSequence getTitle() {
         return this.title;
      }

      /**
       * Create a fragment instance from this item.
       * @param context The context to create the instance.
       * @return A new fragment instance.
       */
      public T createFragment(Context context) {
         // Fragment.instantiate creates the class by name through its public no-argument
         // constructor and sets the arguments. The cast is unchecked, so a class that is not a T
         // fails only where the result is used.
         return (T) Fragment.instantiate(context, this.className, this.args);
      }
   }
}
