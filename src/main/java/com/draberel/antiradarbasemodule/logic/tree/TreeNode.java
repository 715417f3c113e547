package com.draberel.antiradarbasemodule.logic.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Quad tree node: either four children or, as a leaf, its items. Both lists start empty.
 */
public class TreeNode<T> {
    private Rect bounds;
    private List<TreeNode<T>> children = new ArrayList<>();
    private List<T> items = new ArrayList<>();

    public TreeNode(Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode<T>> children) {
        this.children = children;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
