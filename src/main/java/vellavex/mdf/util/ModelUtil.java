package vellavex.mdf.util;

import vellavex.log.Log;

import java.util.ArrayDeque;
import java.util.Deque;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Helpers for whole models.
 */
public final class ModelUtil
{
	/**
	 * System property that switches the model integrity check on (e.g. in tests).
	 */
	public static final String CHECK_MODEL_INTEGRITY_PROPERTY = "vellavex.mdf.checkModelIntegrity";

	private ModelUtil()
	{
		// static helpers only
	}

	/**
	 * When the check is switched on, walks the loaded containment tree of the model and reports
	 * every object that is removed or that its composite does not hold among its contents.
	 */
	public static void checkModelIntegrityIfEnabled(final MDFOutermostPackage outermostPackage)
	{
		// Boolean.getBoolean is true only when the property equals "true" in any case; a missing
		// or other value leaves the check off.
		if (!Boolean.getBoolean(CHECK_MODEL_INTEGRITY_PROPERTY) || outermostPackage == null)
		{
			return;
		}
		final Deque<MDFObject> toVisit = new ArrayDeque<>(outermostPackage.getRoots());
		while (!toVisit.isEmpty())
		{
			// pop takes from the front and addAll appends at the back, so the walk runs
			// breadth-first.
			final MDFObject object = toVisit.pop();
			if (object.mdfIsRemoved())
			{
				Log.warning("model integrity: removed object {0} is still in the containment tree", new Object[] { object.getXMIID() });
				// Contents of a removed object are not walked, so its subtree is not reported as
				// well.
				continue;
			}
			final MDFObject composite = object.refImmediateComposite();
			if (composite != null && !composite.mdfGetLoadedElementContents().contains(object))
			{
				Log.warning("model integrity: object {0} is not among the contents of its composite {1}",
						new Object[] { object.getXMIID(), composite.getXMIID() });
			}
			toVisit.addAll(object.mdfGetLoadedElementContents());
		}
	}
}
