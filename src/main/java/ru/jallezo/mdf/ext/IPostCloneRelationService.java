/*
 * Callback whose single method receives only the clone environment after relation cloning.
 */
package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.CloneEnvironment;

public interface IPostCloneRelationService
{
	void relationHasBeenCloned(CloneEnvironment cloneEnv);
}
