/*
 * A Tree whose nodes are NavigationItem; it adds no members.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import de.lorbevex.ekz.onleihe.reader.utils.Tree;

public class NavigationItemList extends Tree<NavigationItem>
{

}
