/*
 * Abstract data-binding base for a reader search result row. It holds the page and summary text
 * views and the three bound variables. Its static factories inflate the
 * list_item_tea_reader_search layout into a concrete subclass such as TeaChapterItemBinding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.SearchResultItem;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public abstract class ListItemTeaReaderSearchBinding extends ViewDataBinding {
	protected ThemeViewModel readerItem;
	protected TeaReader pageItem;
	protected SearchResultItem chapterItem;
	public final TextView pageText;
	public final TextView summaryText;

	protected ListItemTeaReaderSearchBinding(Object bindingComponent, View root, int localFieldCount,
			TextView pageText, TextView summaryText) {
		super(bindingComponent, root, localFieldCount);
		this.pageText = pageText;
		this.summaryText = summaryText;
	}

	/**
	 * Takes the default binding component registered with DataBindingUtil, then defers to the
	 * four-argument factory.
	 */
	public static ListItemTeaReaderSearchBinding inflateListItem(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		return inflateListItem(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
	}

	@Deprecated
	public static ListItemTeaReaderSearchBinding inflateListItem(LayoutInflater inflater, ViewGroup parent, boolean attachToParent,
			Object bindingComponent) {
		// The cast only works when the layout yields a subclass of this type. inflateInternal
		// builds that binding and attaches the view to parent only when attachToParent is true.
		return (ListItemTeaReaderSearchBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_tea_reader_search, parent, attachToParent, bindingComponent);
	}
}
