/*
 * Single-method interface that returns a FragmentActivity on request.
 */
package de.lorbevex.ekz.onleihe.util.provider;

import android.support.v4.app.FragmentActivity;

public interface ActivityProvider {

    FragmentActivity getFrontmostActivity();
}
