package vellavex.mdf.consistencychecks;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Eine Konsistenzpruefung eines Modells (als OSGi-Dienst registriert).
 */
public interface IModelConsistencyCheck {

	IStatus checkConsistency(MDFOutermostPackage outermostToCheck);

	/**
	 * A run leaves this check out when this kind is in the run's checksToIgnore.
	 */
	ConsistencyCheckTypeEnum getType();

	/**
	 * Flags the check needs to be valid; the check is skipped when one of them is among the
	 * invalid flags of a run (0: needs none).
	 */
	int getRequiredFlags();
}
