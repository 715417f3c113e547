package com.draberel.antiradarbasemodule.logic.tree;

import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.List;

/**
 * Tree that also keeps the count of its items
 */
public class SizedTree<T> {

	private Tree<T> underlyingTree;
	private int count;

	public SizedTree() {
		underlyingTree = new Tree<>();
	}

	public List<T>getAllItems()	{
		return underlyingTree.getAllItems();
	}

	public void setRoot(TreeNode<T> root){
		underlyingTree.setRoot(root);
	}

	public TreeNode<T> getRoot() {
		return underlyingTree.getRoot();
	}

	/**
	 * The count is kept apart from the tree, and setRoot does not update it.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Package-private, so only code in this package installs the coordinate handler.
	 */
	void setExtractCoordFromItemHandler(Tree.ExtractCoordFromItemHandler<T> handler) {
		underlyingTree.setExtractCoordFromItemHandler(handler);
	}

	/**
	 * Finds items near coords with radius.
	 * @param coordinate coordinate of key
	 * @param radius radius
	 * @return items whose tree nodes intersect the area around the coordinate
	 */
	public List<T>itemsNearCoordinate(Coord coordinate, double radius) {
		return underlyingTree.itemsNearCoord(coordinate, radius);
	}

	/**
	 * Rebuilds tree from list of items and stores its size.
	 * @param itemsList items to build
	 */
	public void rebuildTree(List<T>itemsList) {
		underlyingTree.rebuildTree(itemsList);
		// The count is the input size, including items with a null coordinate that are never
		// placed in a node.
		count = itemsList.size();
	}


}
