package vellavex.mdf.reuseUnit;

import ru.jallezo.mdf.ext.MDFReuseUnit;

/**
 * OSGi service on the reuse units in the repository.
 */
public interface IReuseUnitService
{
	/**
	 * @return the revisions of the reuse unit that can be updated to (empty if none)
	 */
	int[] getReuseUnitUpdateRevisionNumbers(MDFReuseUnit reuseUnit);
}
