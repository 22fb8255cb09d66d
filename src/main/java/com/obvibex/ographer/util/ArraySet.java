package com.obvibex.ographer.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list with set semantics: an element already present is not added again, and elements keep
 * their insertion order.
 */
public class ArraySet<E> extends ArrayList<E> {

	@Override
	public boolean add(E e) {
		// contains scans the list, so each add is linear in its size.
		if (contains(e)) return false;
		return super.add(e);
	}

	@Override
	public void add(int index, E e) {
		if (!contains(e)) super.add(index, e);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean changed = false;
		for (E e : c) {
			changed |= add(e);
		}
		return changed;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		int i = index;
		for (E e : c) {
			// contains is checked after the earlier inserts, so duplicates within c are dropped
			// too.
			if (!contains(e)) super.add(i++, e);
		}
		return i > index;
	}
}
