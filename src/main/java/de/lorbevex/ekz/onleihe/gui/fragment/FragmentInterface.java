/*
 * Declares one query that changes behaviour when several fragments share the screen.
 */
package de.lorbevex.ekz.onleihe.gui.fragment;

public interface FragmentInterface {
	
	public boolean hasMultipleFragments();

}
