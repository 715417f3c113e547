/*
 * Factory methods that build an empty Tree or SizedTree of dangers. The coordinate handler reads
 * each danger's own coordinate, so later rebuildTree calls and nearby searches can place dangers.
 * Both trees start without a root, so they must be rebuilt before searching.
 */
package com.draberel.antiradarbasemodule.logic.tree;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Coord;

public class DangersTree {

	/**
	 * Creates tree to keep dangers
	 * @return tree
	 */
	public static Tree<Danger> dangersTree() {
		Tree<Danger> tree = new Tree<>();
		tree.setExtractCoordFromItemHandler(new Tree.ExtractCoordFromItemHandler<Danger>() {
			@Override
			public Coord extractCoordFromItem(Danger item) {
				return item.getCoord();
			}
		});
		return tree;
	}

	/**
	 * Creates sized tree to keep dangers
	 * @return sized tree
	 */
	public static SizedTree<Danger> dangerSizedTree() {
		SizedTree<Danger> tree = new SizedTree<>();
		tree.setExtractCoordFromItemHandler(new Tree.ExtractCoordFromItemHandler<Danger>() {
			@Override
			public Coord extractCoordFromItem(Danger item) {
				return item.getCoord();
			}
		});
		return tree;
	}

}
