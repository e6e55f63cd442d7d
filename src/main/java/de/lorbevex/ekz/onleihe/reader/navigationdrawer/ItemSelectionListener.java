/*
 * Callback that receives the position of a selected item.
 */
package de.lorbevex.ekz.onleihe.reader.navigationdrawer;

public interface ItemSelectionListener {

	public abstract void onItemSelected4(int position);
}
