package com.elredor.generalStore.model;

/**
 * A feature change callback whose events are queued and handled before the operation finishes.
 */
public interface IPreOperationFinishedFeatureChangeCallback extends IFeatureChangeCallback {
}
