package com.elredor.generalStore.model;

/**
 * Erzeugt den Feature-Change-Callback einer Strategie; wird vom Metamodell unter der Strategie-Id
 * registriert.
 */
public interface IFeatureChangeCallbackFactory {

	IFeatureChangeCallback createCallback();
}
