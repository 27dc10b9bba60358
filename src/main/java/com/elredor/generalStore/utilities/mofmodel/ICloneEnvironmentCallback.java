/*
 * Declares a single callback that receives a clone environment.
 */
package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.impl.CloneEnvironment;

public interface ICloneEnvironmentCallback {
	public void callback(CloneEnvironment cloneEnvironment);
}
