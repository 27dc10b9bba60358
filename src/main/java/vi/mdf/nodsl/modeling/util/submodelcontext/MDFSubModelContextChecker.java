package vi.mdf.nodsl.modeling.util.submodelcontext;

import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Finds which of a set of sub model contexts (subtrees of a model) an object lies in.
 */
public class MDFSubModelContextChecker
{
	private final Set<MDFObject> _subModelContexts;

	public MDFSubModelContextChecker(Set<MDFObject> subModelContexts)
	{
		// The set is held, not copied, so later changes to it affect lookups.
		_subModelContexts = subModelContexts;
	}

	/**
	 * The sub model context that is mdfObject itself or its nearest (composite) parent among the
	 * sub model contexts; null if it lies in none of them.
	 */
	public MDFObject findSubModelContext(MDFObject mdfObject)
	{
		// Nested contexts resolve to the nearest one, since the walk starts at mdfObject.
		for (MDFObject current = mdfObject; current != null; current = current.refImmediateComposite())
		{
			if (_subModelContexts.contains(current))
			{
				return current;
			}
		}
		return null;
	}
}
