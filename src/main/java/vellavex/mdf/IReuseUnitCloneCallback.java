package vellavex.mdf;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.CloneEnvironment;

/**
 * Wird aufgerufen, nachdem eine Reuse Unit geklont wurde.
 */
public interface IReuseUnitCloneCallback {

	/**
	 * Runs once the clone exists; the returned status reports how the callback went.
	 */
	IStatus reuseUnitCloned(MDFReuseUnit originalReuseUnit, MDFReuseUnit clonedReuseUnit, CloneEnvironment cloneEnvironment);
}
