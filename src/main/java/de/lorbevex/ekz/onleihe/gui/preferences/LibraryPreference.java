package de.lorbevex.ekz.onleihe.gui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.lorbevex.ekz.onleihe.R;

/**
 * Preference row with an optional delete icon. The icon's tag carries libId, so the click listener
 * can read it from the clicked view.
 */
public class LibraryPreference extends Preference {

	/** Tag für das Logging */
	public static final String TAG = "LibraryPreference";
	private final View.OnClickListener listener;
	private ImageView delete;
	private boolean showDelete = true;
	private String libId = null;

	/**
	 * Konstruktor
	 *
	 * @param context Der aktuelle Context
	 * @param defStyle Der Stylewert
	 * @param attrs zusätzliche Attribute
	 * @param listener der OnClickListener
	 */
	public LibraryPreference(Context context, AttributeSet attrs, int defStyle,
			View.OnClickListener listener) {
		super(context, attrs, defStyle);
		this.listener = listener;
	}

	/**
	 * Konstruktor
	 *
	 * @param context Der aktuelle Context
	 * @param attrs übergebene Attribute
	 * @param listener der OnClickListener
	 */
	public LibraryPreference(Context context, AttributeSet attrs,
			View.OnClickListener listener) {
		super(context, attrs);
		this.listener = listener;
	}

	/**
	 * Konstruktor
	 *
	 * @param context Der aktuelle Context
	 * @param listener der OnClickListener
	 */
	public LibraryPreference(final Context context,
			final View.OnClickListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		delete = (ImageView) view.findViewById(R.id.icon_delete);
		// State is applied on each bind, so setLibId and disableDelete only reach the view at the
		// next bind. A layout without icon_delete leaves everything untouched.
		if ((delete != null) && showDelete) {
			delete.setOnClickListener(listener);
		} else if ((delete != null) && !showDelete) {
			delete.setVisibility(View.GONE);
			// Hidden icons also drop the listener, so a rebound view cannot fire it.
			delete.setOnClickListener(null);
		}
		if (delete != null) {
			delete.setTag(libId);
		}
	}

	/**
	 * Setzt eine libId
	 *
	 * @param id die libId
	 */
	public void setLibId(String id) {
		libId = id;
	}

	/**
	 * Deaktiviert den Löschen-Button
	 */
	public void disableDelete() {
		showDelete = false;
	}

}
