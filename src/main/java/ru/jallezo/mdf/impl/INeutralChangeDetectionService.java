package ru.jallezo.mdf.impl;

import vellavex.deltamodel.IDeltaModel;

/**
 * OSGi service that removes from the local changes those that cancel each other out (e.g. a value
 * changed and changed back).
 */
public interface INeutralChangeDetectionService {

	/**
	 * Removes the neutral changes from the given delta model; revertMissingArtifactStates calls
	 * this.
	 */
	void clearNeutralChanges(IDeltaModel deltaModel);
}
