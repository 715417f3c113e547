/*
 * Quad tree that indexes items by the coordinate the handler extracts from them. rebuildTree takes
 * the bounding box of all item coordinates and splits it recursively into four equal quadrants
 * until a node holds fewer than 10 items or its larger side is under 0.001; items are stored in
 * leaves only. itemsNearCoord descends only into nodes whose bounds overlap the box around the
 * query, and returns every item of each leaf it reaches, so results may lie outside the radius.
 * The handler must be set before a non-empty rebuild.
 */
package com.draberel.antiradarbasemodule.logic.tree;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.ArrayList;
import java.util.List;

/**
 * Quad tree implementation
 */
public class Tree<T> {

	/**
	 * A node with fewer than 10 items becomes a leaf.
	 */
	private static final int MIN_ITEMS_IN_NODE = 10;
	/**
	 * Stops the split when the larger side falls below this, so 10 or more items at one point
	 * become a leaf of zero size instead of recursing forever.
	 */
	private static final double MIN_BUILD_RADIUS = 0.001;
	
	/**
	 * With false, rectIntersectsWithBboxAt uses the rectangle overlap test, not the circle test.
	 */
	private static final boolean USE_CIRCLEINTERSECTION_CHECK = false;
	
	private TreeNode<T> root;
	
	private ExtractCoordFromItemHandler<T> extractCoordFromItemHandler;

	/**
	 * Completely rebuilds tree from the scratch
	 * @param items items to add
	 */
	public void rebuildTree(List<T> items) {
		
		// Any failure while building is logged and leaves the root null, so later searches return
		// empty lists.
		try {
			Rect boundRect = calcBoundRect(items);
			root = new TreeNode<T>(boundRect);
			divideNode(root, items);
		} catch (Exception ex) {
			LogWriter.logException(ex);
			root = null;
		}
	}

	/**
	 * Finds items near coords with radius.
	 * @param coord coordinate of key
	 * @param radius radius
	 * @return items whose tree nodes intersect the area around the coordinate
	 */
	public List<T> itemsNearCoord(Coord coord, double radius) {
		
		// Before any build, or after a failed one, the search finds nothing.
		if (root == null) {
			return new ArrayList<T>();
		}
				
		ArrayList<T> result = new ArrayList<T>();
		findItemsFromNode(root, coord, radius, result);
		return result;
	}

	/**
	 * Merges all items into array from all containers in tree.
	 * @return items
	 */
	public List<T> getAllItems() {
		List<T> list = new ArrayList<>();
		if (root == null) {
			return list;
		}
		// Walks the whole tree and adds items from any node whose item list is non-null, including
		// a root given through setRoot.
		Tree.collectItemsForNodeToList(root, list);
		return list;
	}
	
	public void setRoot(TreeNode<T> root){
		this.root = root;
	}
	
	public TreeNode<T> getRoot() {
		return root;
	}

	public void setExtractCoordFromItemHandler(ExtractCoordFromItemHandler<T> extractCoordFromItemHandler) {
		this.extractCoordFromItemHandler = extractCoordFromItemHandler;
	}
	
	private Coord itemCoord(T item) {
		return extractCoordFromItemHandler.extractCoordFromItem(item);
	}
	
	// private

	private void findItemsFromNode(TreeNode<T> node, Coord coordinate, double radius, ArrayList<T> list) {

		// Prunes the whole subtree when the search box misses its bounds; a null coordinate
		// matches nothing.
		if (!Tree.rectIntersectsWithBboxAt(node.getBounds(), coordinate, radius)) {
			return;
		}
		
		// Leaf items are all added with no distance check against the radius.
		if (node.getChildren().size() == 0) {
			list.addAll(node.getItems());
		} else {
			for (TreeNode<T> child : node.getChildren()) {
				findItemsFromNode(child, coordinate, radius, list);
			}
		}
	}
	
	private static <T> void collectItemsForNodeToList(TreeNode<T> node, List<T> list) {
		
		if (node.getChildren().size() != 0) {
			for (TreeNode<T> child : node.getChildren()) {
				Tree.collectItemsForNodeToList(child, list);
			}
		}
		
		// Quadrants that received no items never get an item list, hence the null check.
		if (node.getItems() != null) {
			list.addAll(node.getItems());
		}
	}
	
	private Rect calcBoundRect(List<T> items) {
		
		// The start values lie outside valid coordinate ranges, so the first coordinate replaces
		// both bounds; with no non-null coordinates the result is x 360 and width -720.
		double minLongitude = 360;
		double maxLongitude = -360;
		
		double minLatitude = 360;
		double maxLatitude = -360;
		
		for (T item : items) {
			
			Coord coord = itemCoord(item);
			if (coord == null) {
				continue;
			}
			
			if (coord.getLongitude() < minLongitude) {
				minLongitude = coord.getLongitude();
			}
			
			if (coord.getLatitude() < minLatitude) {
				minLatitude = coord.getLatitude();
			}
			
			if (coord.getLongitude() > maxLongitude) {
				maxLongitude = coord.getLongitude();
			}
			
			if (coord.getLatitude() > maxLatitude) {
				maxLatitude = coord.getLatitude();
			}
			
		}
		
		// Longitudes 10 to 12 and latitudes 50 to 51 give x 10, y 50, width 2 and height 1.
		return new Rect(minLongitude, minLatitude, maxLongitude - minLongitude, maxLatitude - minLatitude);
	}
	
	private void divideNode(TreeNode<T> node, List<T> items) {
		
		// An empty quadrant stays a leaf without items or children.
		if (items.size() == 0) {
			return;
		}
		
		Rect bounds = node.getBounds();
		
		// Nine items always form a leaf; ten items whose bounds are under 0.001 wide and high also
		// form a leaf.
		if (items.size() < Tree.MIN_ITEMS_IN_NODE || Math.max(bounds.width, bounds.height) < Tree.MIN_BUILD_RADIUS) {
			
			node.setItems(items);
			
		} else {
			
			// Quadrant 0 is min longitude and min latitude, 1 is to its right, 2 is upper right
			// and 3 is upper left.
			double boundRectCenterX = bounds.x + bounds.width / 2;
			double boundRectCenterY = bounds.y + bounds.height / 2;
			
			double boundRectWidth = bounds.width / 2;
			double boundRectHeight = bounds.height / 2;
			
			Rect[] subBoundRects = new Rect[4];
			subBoundRects[0] = new Rect(bounds.x, bounds.y, boundRectWidth, boundRectHeight);
			subBoundRects[1] = new Rect(boundRectCenterX, bounds.y, boundRectWidth, boundRectHeight);
			subBoundRects[2] = new Rect(boundRectCenterX, boundRectCenterY, boundRectWidth, boundRectHeight);
			subBoundRects[3] = new Rect(bounds.x, boundRectCenterY, boundRectWidth, boundRectHeight);
			
			ArrayList<List<T>> subObjects = new ArrayList<List<T>>();
			subObjects.add(new ArrayList<T>());
			subObjects.add(new ArrayList<T>());
			subObjects.add(new ArrayList<T>());
			subObjects.add(new ArrayList<T>());
			
			for (T item : items) {

				// An item on a shared edge goes to the first matching quadrant, so it is stored
				// only once. An item with a null coordinate matches no quadrant and is dropped.
				// The quadrant is chosen by the centre: the rounded far edges of the quadrants may
				// fall short of the parent's, which would lose the items lying on them.
				Coord coord = itemCoord(item);
				if (coord != null) {
					boolean right = coord.getLongitude() > boundRectCenterX;
					subObjects.get(coord.getLatitude() > boundRectCenterY ? (right ? 2 : 3) : (right ? 1 : 0)).add(item);
				}
			}
			
			ArrayList<TreeNode<T>> children = new ArrayList<TreeNode<T>>();
			// Each child halves both sides, so the depth is bounded by MIN_BUILD_RADIUS.
			for (int i = 0; i < 4; i++) {
				TreeNode<T> child = new TreeNode<T>(subBoundRects[i]);
				divideNode(child, subObjects.get(i));
				children.add(child);
			}
			
			node.setChildren(children);
		}
	}

	// Utils
	
	private static boolean rectContainsCoord(Rect rect, Coord coordinate) {
		
		// Edges count as inside; a null rect or coordinate gives false.
		if (rect == null || coordinate == null) {
			return false;
		}
		
		return coordinate.getLongitude() >= rect.x &&
				coordinate.getLongitude() <= rect.x + rect.width &&
				coordinate.getLatitude() >= rect.y &&
				coordinate.getLatitude() <= rect.y + rect.height;
	}
	
	private static boolean rectIntersectsWithCircleAt(Rect rect, Coord coordinate, double radius) {
		
		// A centre inside the rect counts as a hit, even with a radius of zero.
		if (coordinate.getLongitude() >= rect.x &&
				coordinate.getLatitude() >= rect.y &&
				coordinate.getLongitude() <= rect.x + rect.width &&
				coordinate.getLatitude() <= rect.y + rect.height) {
			
			// rect contains center of circle
			return true;
		}
		
		// find closest point to circle within the rectangle
		double closestX = Math.max(rect.x, Math.min(coordinate.getLongitude(), rect.x + rect.width));
		// Clamping the centre to the rect gives the rect's point nearest to it.
		double closestY = Math.max(rect.y, Math.min(coordinate.getLatitude(), rect.y + rect.height));
		
		// check if closest point is within circle
		Coord coord = new Coord(closestY, closestX);
		// The radius is compared with distanceTo, so it uses that method's units.
		return Tree.locationInCircleAt(coord, coordinate, radius);
	}
	
	private static boolean rectIntersectsWithBboxAt(Rect rect, Coord coordinate, double radius) {
		
		if (coordinate != null) {
			if (USE_CIRCLEINTERSECTION_CHECK) {
				return Tree.rectIntersectsWithCircleAt(rect, coordinate, radius);
			} else {
				// The search area is the rect around the bounding box that bboxWithRadius returns.
				Rect searchRect = Tree.makeRectFromLocation(coordinate, radius);
				return Tree.rectIntersectsRect(rect, searchRect);
			}
		}
		
		return false;
	}
	
	private static Rect makeRectFromLocation(Coord coordinate, double radius) {
		
		List<Coord> bbox = coordinate.bboxWithRadius(radius);
		
		// bbox points: top, right, bottom, left
		Coord topCoord = bbox.get(0);
		Coord rightCoord = bbox.get(1);
		Coord bottomCoord = bbox.get(2);
		Coord leftCoord = bbox.get(3);
		
		// The rect spans from the left to the right longitude and from the bottom to the top
		// latitude.
		double x = leftCoord.getLongitude();
		double y = bottomCoord.getLatitude();
		
		double width = rightCoord.getLongitude() - leftCoord.getLongitude();
		double height = topCoord.getLatitude() - bottomCoord.getLatitude();
		
		return new Rect(x, y, width, height);
	}
	
	private static boolean rectIntersectsRect(Rect r1, Rect r2) {
		
		// Comparisons are strict, so rects that only touch at an edge count as intersecting; x
		// ranges 0 to 1 and 1 to 2 overlap.
		if (r2.x > r1.x + r1.width) {
			return false;
		}
		if (r2.x + r2.width < r1.x) {
			return false;
		}
		if (r2.y + r2.height < r1.y) {
			return false;
		}
		if (r2.y > r1.y + r1.height) {
			return false;
		}
		return true;
	}
	
	private static boolean locationInCircleAt(Coord loc, Coord center, double radius) {
		// A point exactly at the radius counts as inside.
		return loc.distanceTo(center) <= radius;
	}

	/**
	 * Items whose coordinate comes back null are skipped for the bounds and dropped when a node
	 * splits.
	 */
	public interface ExtractCoordFromItemHandler<T> {
		Coord extractCoordFromItem(T item);
	}

}
