package vi.mdf.nodsl.modeling.util.consistencycheck;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vellavex.mdf.mmregistry.MDFMetamodelMetadata;

/**
 * Checks the lower bound of relations that must hold at least one object.
 */
public final class LowerBoundViolationUtil
{
	private LowerBoundViolationUtil()
	{
	}

	/**
	 * True if relationInfo of mdfObject holds fewer objects than required: one, or with useWhiteList
	 * the lower bound the white list of the metamodel accepts for the relation.
	 */
	public static boolean hasLowerBoundViolation(MDFObject mdfObject, MDFRelationInfo relationInfo, boolean useWhiteList)
	{
		// The lower bound is 1 without the white list or for a relation not in it.
		int required = 1;
		if (useWhiteList)
		{
			Integer accepted = MDFMetamodelMetadata.getLowerBoundCheckWhiteList().get(relationInfo);
			if (accepted != null)
			{
				// A white-listed bound of 0 never reports a violation, since the count is never
				// negative.
				required = accepted.intValue();
			}
		}
		Object value = mdfObject.mdfGetValue(relationInfo.getName());
		// Null counts 0, a collection its size, and any other value 1. For example, an empty list
		// against a required 1 is a violation.
		int count = value == null ? 0 : value instanceof Collection<?> ? ((Collection<?>) value).size() : 1;
		return count < required;
	}
}
