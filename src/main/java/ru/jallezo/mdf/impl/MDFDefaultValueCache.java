package ru.jallezo.mdf.impl;

import java.util.Map;

/**
 * Holds default attribute values keyed by name.
 */
public interface MDFDefaultValueCache {
	
	/**
	 * Adds all defaults within the given Map  to the DefaultValueCache
	 */
	void addDefaultValues(Map<String, Object> defaults);
	
	/**
	 * Clear all defaults
	 */
	void clearDefaultValues();

	/**
	 * Whether any default is held
	 */
	boolean hasDefaultValues();
}
