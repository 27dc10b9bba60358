package vellavex.mdf.consistencychecks;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Fuehrt alle registrierten Konsistenzpruefungen fuer ein Modell aus.
 */
public interface IConsistencyCheckService {

	/**
	 * Gives one status for the whole model; the overload below can leave out checks by kind or by
	 * flag.
	 */
	IStatus checkConsistency(MDFOutermostPackage outermostToCheck);

	/**
	 * @param checksToIgnore kinds of checks to leave out (may be null)
	 * @param invalidFlags   checks that require one of these flags are left out
	 */
	IStatus checkConsistency(MDFOutermostPackage outermostToCheck, Collection<ConsistencyCheckTypeEnum> checksToIgnore, int invalidFlags);
}
