package vi.mdf.nodsl.modeling.util.scope;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.scope.MDFScopeUtil;

/**
 * Marks a model object and its subtree as not in the active scope.
 */
public class TreeNotInScopeMarker
{
	/** Marks mdfObject and its composite subtree as not in scope (their boundary flags follow). */
	public void markTree(MDFObject mdfObject)
	{
		MDFScopeUtil.markTreeAsNotInScope(mdfObject, null);
	}
}
