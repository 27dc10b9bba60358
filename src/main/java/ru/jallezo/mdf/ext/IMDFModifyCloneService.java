/*
 * Callback receiving an original artifact, its clone and the clone environment.
 */
package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.CloneEnvironment;

public interface IMDFModifyCloneService
{
	void artifactHasBeenCloned(MDFObject clonee, MDFObject cloneObject, CloneEnvironment cloneEnv);
}
