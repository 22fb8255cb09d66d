/*
 * Checks that Point and PointInt work as value keys: Points sort in a TreeMap, equal Points
 * replace each other, and both types hash by value.
 */
package com.obvibex.ographer.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class PointTest {
	@Test
	void pointsAreValueKeys() {
		TreeMap<Point, String> tree = new TreeMap<>();
		tree.put(new Point(2, 1), "a");
		tree.put(new Point(1, 5), "b");
		tree.put(new Point(1, 2), "c");
		tree.put(new Point(2, 1), "d");
		// Keys come out ordered by x and then y, and the second put of (2, 1) replaced "a" with
		// "d".
		assertEquals(List.of(new Point(1, 2), new Point(1, 5), new Point(2, 1)), List.copyOf(tree.keySet()));
		assertEquals("d", tree.get(new Point(2, 1)));

		Set<Point> points = new HashSet<>(List.of(new Point(0.5, 3)));
		assertTrue(points.contains(new Point(0.5, 3)));
		// The two equal PointInts collapse into one set entry.
		Set<PointInt> cells = new HashSet<>(List.of(new PointInt(4, 7), new PointInt(4, 7)));
		assertEquals(1, cells.size());
		assertTrue(cells.contains(new PointInt(4, 7)));
	}
}
