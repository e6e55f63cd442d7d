/*
 * Generic tree whose Node objects hold data, a child list, a weak back-reference to their parent
 * and a depth level. Tree itself tracks only the root. Attaching to a null parent sets the root
 * once, and every other attachment goes through Node.addChild, which sets parent and level.
 * TreeAdapter relies on that level to indent rows and to find descendants.
 */
package de.lorbevex.ekz.onleihe.reader.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Tree<T> {
    protected Node root;

    /**
     *
     * Constructor
     */
    public Tree() {
        root = null;
    }

    /**
     *
     * @param child
     * @return Node
     */
    public Node addChild(Node child) {
        // On an empty tree the child becomes the root itself, with level 0; otherwise it becomes a
        // child of the root.
        return attachChild(child, root);
    }

    /**
     *
     * @param child
     * @param parent
     * @return Node
     */
    public Node attachChild(Node child, Node parent) {
        Node _child = null;

        if (parent != null) {
            _child = parent.addChild(child);
        } else {
            if (root == null) {
                root = child;
                _child = root;
            } else {
                // A second parentless node is rejected with null instead of replacing the existing
                // root.
                _child = null;
            }
        }

        return _child;
    }

    /**
     *
     * Represents a tree node
     */
    public static class Node<T> {
        protected ArrayList<Node> children;
        /**
         * Weak, so a child's link does not by itself keep its parent reachable.
         */
        protected WeakReference<Node> parent;
        protected T data;
        protected int level;

        /**
         *  Add a subnode to the tree
         */
        public Node addChild(Node child) {
            child.parent = new WeakReference<Node>(this);
            // Level is set once at attach time as the parent's plus one, so nodes already below an
            // attached subtree keep the levels they had.
            child.level = this.level + 1;
            children.add(child);
            return child;
        }

        /**
         *
         * Constructor
         * @param value_in
         */
        public Node(T value_in) {
            children = new ArrayList<Node>();
            parent = null;
            data = value_in;
            level = 0;
        }

        /**
         *
         * @return children
         */
        protected ArrayList<Node> getChildren() {
            return children;
        }

        /**
         *
         * @return data
         */
        public T getData() {
            return data;
        }

        /**
         *
         * @return level
         */
        public int getLevel() {
            return level;
        }

        /**
         *
         * @return whether the node has children
         */
        public boolean hasChildren() {
            return (children != null && children.size() > 0);
        }
    }

    /**
     *
     * @return root
     */
    public Node getRoot() {
        return root;
    }
}
