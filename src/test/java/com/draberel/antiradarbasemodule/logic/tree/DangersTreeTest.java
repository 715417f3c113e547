/*
 * Loads a 20 by 20 grid of 400 static cameras into the quadtree and compares itemsNearCoord
 * against a brute-force distance scan at two points. The grid starts at 55.70 N, 37.50 E, with
 * 0.005 degrees between cameras. Every danger within 600 m must be found, none beyond 3000 m may
 * be, and the result must stay small. A point far off the grid must yield nothing.
 */
package com.draberel.antiradarbasemodule.logic.tree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The quadtree's search for dangers near a point. */
public class DangersTreeTest {
    @Test
    public void findsEveryDangerNearAPointAndNoneFarAway() {
        List<Danger> dangers = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                // 0.005 degrees is about 556 m north-south. East-west it is less, because
                // longitude degrees shrink at this latitude.
                dangers.add(new Danger(DangerType.StaticCamera, new Coord(55.70 + i * 0.005, 37.50 + j * 0.005), DangerDirectionType.All, 0));
            }
        }
        Tree<Danger> tree = DangersTree.dangersTree();
        tree.rebuildTree(dangers);

        // The middle, and the north-east corner.
        for (Coord point : new Coord[] {new Coord(55.7512, 37.5537), new Coord(55.795, 37.595)}) {
            List<Danger> found = tree.itemsNearCoord(point, 600);
            int near = 0;
            for (Danger danger : dangers) {
                float distance = point.distanceTo(danger.getCoord());
                if (distance <= 600) {
                    near++;
                    assertTrue(found.contains(danger));
                } else if (distance > 3000) {
                    assertFalse(found.contains(danger));
                }
            }
            // At least three dangers lie within 600 m, and the tree returns fewer than 100 of the
            // 400, so the search prunes instead of returning everything.
            assertTrue(near > 2 && found.size() < dangers.size() / 4);
        }
        // (50, 30) is hundreds of kilometres from the grid.
        assertTrue(tree.itemsNearCoord(new Coord(50, 30), 1000).isEmpty());
    }
}
