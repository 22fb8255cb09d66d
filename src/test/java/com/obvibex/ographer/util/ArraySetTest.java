package com.obvibex.ographer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class ArraySetTest {

	@Test
	void addSkipsElementsAlreadyPresentAndKeepsOrder() {
		List<String> set = new ArraySet<>();
		set.add("b");
		set.add("a");
		assertFalse(set.add("b"));
		set.add(0, "a");
		set.addAll(List.of("c", "a", "c"));
		set.addAll(0, List.of("b", "d"));
		// Every add form skipped existing elements: the duplicate "b" and add(0, "a") were
		// dropped, addAll added only "c", and the final addAll inserted only "d" at index 0.
		assertEquals(List.of("d", "b", "a", "c"), set);
	}
}
