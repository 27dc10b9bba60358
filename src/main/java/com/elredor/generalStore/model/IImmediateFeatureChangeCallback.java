package com.elredor.generalStore.model;

/**
 * A feature change callback that runs at once, with the event of the change.
 */
public interface IImmediateFeatureChangeCallback extends IFeatureChangeCallback {

	/**
	 * Implementers must also implement the inherited three-argument execute.
	 */
	void execute(FeatureChangeEvent event);
}
