package de.lorbevex.ekz.onleihe.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;

/**
 * Eine Kategorie (Thema) einer Bücherei oder einer der festen Bereiche
 * "Neu", "Meistgeliehen" und "Zuletzt zurückgegeben".
 */
public class Category implements ListItem, Parcelable {

	public static enum ContentTypes {
		NEWS(0), TOPICS(1);

		final int id;

		ContentTypes(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	/** Id der Kategorie */
	public String id;
	/** Name der Kategorie */
	public String name;
	/** Hat die Kategorie Unterkategorien? */
	public boolean subcategories;
	/** Anzahl der Titel */
	public int titelCount;
	/** Art: fester Bereich oder Thema */
	public int contentType = ContentTypes.TOPICS.getId();

	/**
	 * Eine Kategorie aus dem Webservice.
	 */
	public Category() {
	}

	/**
	 * Ein fester Bereich ("Neu", "Meistgeliehen", "Zuletzt zurückgegeben").
	 */
	public Category(String id, String name, boolean subcategories) {
		this.id = id;
		this.name = name;
		this.subcategories = subcategories;
		this.contentType = ContentTypes.NEWS.getId();
	}

	private Category(final Parcel source) {
		id = source.readString();
		name = source.readString();
		subcategories = source.readInt() == 1;
		titelCount = source.readInt();
		contentType = source.readInt();
	}

	@Override
	public int getViewType() {
		return Constants.ListItemRowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_theme, null);
		}
		((TextView) view.findViewById(R.id.titletext)).setText(name);
		view.setTag(R.id.object, this);
		return view;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(subcategories ? 1 : 0);
		dest.writeInt(titelCount);
		dest.writeInt(contentType);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(final Parcel in) {
			return new Category(in);
		}

		@Override
		public Category[] newArray(final int size) {
			return new Category[size];
		}
	};
}
