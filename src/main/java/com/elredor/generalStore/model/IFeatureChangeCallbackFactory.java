package com.elredor.generalStore.model;

/**
 * Creates the feature change callback registered for a strategy id.
 */
public interface IFeatureChangeCallbackFactory {

	/**
	 * Returns the callback for the strategy id this factory is registered under.
	 */
	IFeatureChangeCallback createCallback();
}
