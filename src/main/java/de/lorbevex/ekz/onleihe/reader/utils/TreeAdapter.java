/*
 * Presents a Tree of TreeItem as a flat Android list. Expanding a row splices its children in
 * directly below it, and collapsing a row removes every deeper row that follows it. visibleNodes
 * is the shared state: getView, expandNode and collapseNode all index into it by position, and
 * each TreeItem's expanded flag has to stay in step with whether its children are in that list.
 * Clicking a row's text reports the node to the NodeClickListener, while clicking its expander
 * icon toggles expansion.
 */
package de.lorbevex.ekz.onleihe.reader.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.reader.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter for the TreeView
 */

public class TreeAdapter extends BaseAdapter {

    private Context mContext;
    private Tree<TreeItem> tree;
    /**
     * Rows currently shown, in display order; it starts with the root's direct children, so the
     * root itself is never a row.
     */
    private ArrayList<Tree.Node> visibleNodes;
    /**
     * May be null, in which case clicks on text are ignored.
     */
    private NodeClickListener nodeClickListener;
    private ItemClickListener itemClickListener;

    /**
     *
     * @param ctx context
     * @param tree
     * @param cl OnClickListener
     */
    public TreeAdapter (Context ctx, Tree<TreeItem> tree, NodeClickListener cl) {
        visibleNodes = new ArrayList<>();
        mContext = ctx;
        this.tree = tree;
        this.nodeClickListener = cl;
        // One listener instance serves every row and finds the node through the clicked view's
        // tag.
        itemClickListener = new ItemClickListener();

        // Abort here if the tree is null
        if(this.tree == null) {
            return;
        }

        // Abort here if the tree's root is null
        Tree.Node root_node;
        if ((root_node = this.tree.getRoot()) == null) {
            return;
        }

        // If tree's root is not empty add the subnodes to the list of nodes.
        // These are the nodes that are permanently visible in the tree
        ArrayList<Tree.Node> children = root_node.getChildren();
        if (children.size() > 0){
            visibleNodes.addAll(children);
        }
    }

    /**
     *
     * @return Integer
     */
    @Override
    public int getCount() {
        return (visibleNodes!=null) ? visibleNodes.size() : 0;
    }

    /**
     *
     * @param p position
     * @return object
     */
    @Override
    public Object getItem(int p) {
        return visibleNodes.get(p);
    }

    /**
     *
     * @param p position
     * @return position
     */
    @Override
    public long getItemId(int p) {
        // The row position doubles as the id, so ids shift whenever rows are inserted or removed
        // above a row.
        return p;
    }

    /**
     *
     * @param position
     * @param v View
     * @param parent ViewGroup
     * @return View
     */
    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        View cell = null;
        try {
            Tree.Node rowNode = visibleNodes.get(position);
            TreeItem item = (TreeItem) rowNode.getData();

            // declare our cell layout
            cell = View.inflate(mContext, R.layout.rmsdk__layout_treeview_cell, null);
            // The node is stored as the tag on the cell, the text view and the icon, and the click
            // listeners read it back from there.
            cell.setTag(rowNode);
            TextView txtView = (TextView) cell.findViewById(R.id.rmsdk__cellTextView);
            txtView.setTag(rowNode);
            txtView.setOnClickListener(itemClickListener);
            // The icon shows the expand state, and its left padding of level × 40 indents the row,
            // e.g. a level-2 node is padded 80.
            ImageView imgView = (ImageView) cell.findViewById(R.id.rmsdk__imgNodeExpander);
            imgView.setTag(rowNode);
            // Each icon gets its own listener that holds this row's position at the time of
            // binding.
            imgView.setOnClickListener(new ExpanderClickListener(position));

            // indentation for each level of the tree the node
            imgView.setPadding(rowNode.getLevel() * 40, imgView.getPaddingTop(), 0, imgView.getPaddingBottom());
            txtView.setText(item.getTitle());
            // A leaf hides the icon with INVISIBLE rather than GONE, so the icon's padded space is
            // still kept.
            if (rowNode.hasChildren() && !item.isExpanded()) {
                imgView.setImageResource(R.drawable.rmsdk__icon_expand_dk);
            } else if (rowNode.hasChildren() && item.isExpanded()) {
                imgView.setImageResource(R.drawable.rmsdk__icon_collapse_dk);
            } else {
                imgView.setVisibility(View.INVISIBLE);
            }

        } catch(IndexOutOfBoundsException e) {
            // When the position no longer exists in the list, a blank cell is returned and a
            // refresh is posted so the list reads getCount again.
            cell = View.inflate(mContext, R.layout.rmsdk__layout_treeview_cell, null);
            ((TextView) cell.findViewById(R.id.rmsdk__cellTextView)).setText("");
            ((ImageView) cell.findViewById(R.id.rmsdk__imgNodeExpander)).setVisibility(View.INVISIBLE);

            cell.post(new Runnable() {
                @Override
                public void run() {
                    TreeAdapter.this.notifyDataSetChanged();
                }
            });

            Log.e("de.lorbevex.ekz.onleihe", "IndexOutOfBoundsException found in TreeView");
        }
        return cell;
    }

    /**
     * Listener for clicks on tree nodes
     *
     */
    public interface NodeClickListener {
        /**
         * Receives the node whose title text was clicked.
         */
        public void onNodeClick(View v, Tree.Node node);
    };

    /**
     *
     * Class implements ClickListener for nodes of the TreeView
     *
     */
    public class ItemClickListener implements View.OnClickListener {

        /**
         *
         * On Click
         * @param v
         */
        @Override
        public void onClick(View v) {
            // A tag that is not a Tree.Node is logged, and the click is dropped.
            try {
                Tree.Node item = (Tree.Node) v.getTag(); // get the clicked node

                if (nodeClickListener != null) {
                    nodeClickListener.onNodeClick(v, item);
                }
            } catch (ClassCastException e) {
                Log.d("de.lorbevex.ekz.onleihe", "Exception in TreeViewNodeItemClickListener: "+ e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * Class implements ClickListener for the Expander icons
     */
    public class ExpanderClickListener implements View.OnClickListener {

        /**
         * Position captured when the row was bound; expandNode and collapseNode act on whatever
         * node sits at that index when the icon is clicked.
         */
        private int position = 0;

        /**
         *
         * @param p position
         */
        public ExpanderClickListener(int p) {
            position = p;
        }

        /**
         *
         * @param v
         */
        @Override
        public void onClick(View v) {
            try {
                ImageView expandCollapseImage = (ImageView) v;
                Tree.Node item = (Tree.Node) v.getTag();
                TreeItem tItem = (TreeItem) item.getData();

                // Toggles on the node's expanded flag: a collapsed parent is expanded, an expanded
                // parent is collapsed, and leaves fall through to the log branch.
                if (item.hasChildren() && !tItem.isExpanded()) {
                    expandCollapseImage.setImageResource(R.drawable.rmsdk__icon_expand_dk);
                    expandNode(position);
                } else if (item.hasChildren() && tItem.isExpanded()) {
                    expandCollapseImage.setImageResource(R.drawable.rmsdk__icon_collapse_dk);
                    collapseNode(position);
                } else {
                    Log.e("de.lorbevex.ekz.onleihe", "TreeViewNodeExpanderClickListener: Should never come here");
                }
            } catch (ClassCastException e) {
                Log.d("de.lorbevex.ekz.onleihe", "Exception in TreeViewNodeExpanderClickListener: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * @param position
     */
    public void expandNode(final int position) {
        Tree.Node parent = (Tree.Node) getItem(position);
        TreeItem item = (TreeItem) parent.getData();

        // only expand if there are children available
        if(parent.hasChildren() && item.isExpanded() == false) {

            ArrayList children = parent.getChildren();
            Iterator it = children.iterator();
            // Children are inserted right after the parent in tree order, so a parent at position
            // 2 with three children puts them at 3, 4 and 5 and shifts later rows down by three.
            int j = position;
            Tree.Node child = null;

            while (it.hasNext()) {
                // Each child is reset to collapsed because its own children are not inserted;
                // without this, a child whose flag was true would show as expanded with no rows
                // below it.
                child = (Tree.Node) it.next();
                ((TreeItem) child.getData()).setExpanded(false);
                visibleNodes.add(++j, child);
            }
            item.setExpanded(true);
            notifyDataSetChanged();
        }
    }

    /**
     *
     * @param position
     */
    public void collapseNode(final int position) {
        Tree.Node parent = (Tree.Node) getItem(position);
        TreeItem item = (TreeItem) parent.getData();

        // only collapse if expanded and node has children
        if (parent.hasChildren() && item.isExpanded() == true) {
            Tree.Node node;
            ArrayList<Tree.Node> remove_list = new ArrayList<>();
            // Every following row that is deeper than the parent is one of its descendants,
            // because expansion only inserts below the parent; the scan stops at the first row at
            // the parent's level or shallower. E.g. a level-1 parent at position 0, followed by
            // rows of levels 2, 3, 2, 1, loses its first three rows after it.
            for (int j = position + 1; j < visibleNodes.size() && parent.getLevel() < visibleNodes.get(j).getLevel(); j++) {
                node = visibleNodes.get(j);
                remove_list.add(node);
            }

            // removeAll drops every occurrence of each collected node; Node does not override
            // equals, so matching is by identity.
            visibleNodes.removeAll(remove_list);
            item.setExpanded(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Data shown for a tree node
     *
     */
    public static class TreeItem {
        /**
         * Whether this node's children are currently in visibleNodes; it starts false and is kept
         * by expandNode and collapseNode.
         */
        private boolean expanded;
        private String mTitle;
        private long id;

        /**
         *
         * Constructor
         *
         * @param id
         * @param mTitle
         */
        public TreeItem(long id, String mTitle) {
            expanded = false;
            this.id = id;
            this.mTitle = mTitle;
        }

        /**
        *
        * @return mTitle
        */
        public String getTitle() {
            return mTitle;
        }

        /**
        *
        * @param mTitle
        */
        public void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }

        /**
        *
        * @return expanded
        */
        public boolean isExpanded() {
            return expanded;
        }

        /**
        *
        * @param expanded
        */
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }
}
