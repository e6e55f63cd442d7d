/*
 * A navigation tree node for the navigation kinds listed in the enum, carrying a location string.
 * Its title lives in the TreeItem data created by the constructor with id 0 and an empty title,
 * and setTitle writes through to it.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import java.util.ArrayList;

import de.lorbevex.ekz.onleihe.reader.utils.Tree;
import de.lorbevex.ekz.onleihe.reader.utils.TreeAdapter.TreeItem;

public class NavigationItem extends Tree.Node
{
    public NavigationItem()
    {
        super(new TreeItem(0L, ""));
    }

    public enum NavigationItemType
    {
        TOC(0), PAGE_LIST(1), LANDMARKS(2), LOT(3), LOI(4), LOF(5), MAX(6) ;
        private int val;

        private NavigationItemType(int val)
        {
            this.val = val;
        }

        public int getNumVal()
        {
            return val;
        }
    }

    protected String location;

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setTitle(String title)
    {
        ((TreeItem) getData()).setTitle(title);
    }

    @Override
    protected ArrayList<Tree.Node> getChildren()
    {
        return children;
    }
}
