package com.pritelio.client.preferences.base;

/**
 * Changes a stored collection one item at a time instead of replacing it.
 */
public interface CollectionPreference<T> {
	void addItem(T value);

	void removeItem(T value);
}
