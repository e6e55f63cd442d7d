/*
 * Holds one drawer entry: its label, a drawable resource id for its icon, and a numeric id chosen
 * by the caller.
 */
package de.lorbevex.ekz.onleihe.reader.navigationdrawer;

public class NavigationDrawerItem {

    private String text;
    private int iconId;
    private int id;

    public NavigationDrawerItem(String text, int iconId, int id) {
        this.id = id;
        this.iconId = iconId;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public int getIconId() {
        return iconId;
    }

    public String getText() {
        return this.text;
    }
}
