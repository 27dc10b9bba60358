package vi.mdf.nodsl.modeling.util.scope;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.mdf.scope.MDFClientScopeHandler;
import vellavex.mdf.scope.MDFScopeUtil;

/**
 * Adds additional scope roots (roots taken into the scope besides the scope definition) to the
 * scope of an outermost package.
 */
public final class AdditionalScopeRootHelper
{
	private AdditionalScopeRootHelper()
	{
	}

	/**
	 * Adds the objects with these XMI ids as additional scope roots; with markTreesInScope, the
	 * trees of those that are loaded are marked as in scope as well.
	 */
	public static void addAdditionalScopeRoots(MDFOutermostPackageImpl outermost, Collection<String> xmiIds, boolean markTreesInScope)
	{
		((MDFClientScopeHandler) outermost.getMdfScopeHandler()).addAdditionalScopeRoots(xmiIds);
		// Ids are registered as roots even when their objects are not loaded. Only loaded ones
		// have their trees marked.
		if (markTreesInScope)
		{
			for (String xmiId : xmiIds)
			{
				MDFObject root = outermost.getElementByXmiId(xmiId);
				if (root != null)
				{
					MDFScopeUtil.markTreeAsInScope(root);
				}
			}
		}
	}
}
