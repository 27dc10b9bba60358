package almeRel;

import vellavex.log.Log;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;

import javax.jmi.reflect.OutOfBoundsException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFListImpl;

/**
 * Utility class handle relations
 * 
 * 
 */
public class RelationUtils
{
	/**
	 * When relation exists return <code>true</code>, otherwise <code>false</code>.
	 * 
	 * @param sourceObj source object
	 * @param relationValue relation value (where to)
	 * @param roleName relation name
	 * @return <code>true</code> when relation exists, <code>false</code> otherwise
	 */
	protected static boolean isRelationValueSet(final MDFObject sourceObj, final Object relationValue, final String roleName)
	{
		// Reference comparison, not equals(); an equal but distinct value does not count as
		// already set.
		return sourceObj.mdfGetValue(roleName) == relationValue;
	}

	/**
	 * Add value to relation.
	 * 
	 * @param source start target
	 * @param position position to add value
	 * @param relationValue value to add
	 * @param role relation name
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addRelationValue(final MDFObject source, final Object relationValue, final String role, final int position)
	{
		// Multi-valued relations append or insert; single-valued ones refuse to overwrite the same
		// value.
		if (source.mdfGetClass().mdfGetRelationInfo(role).isToTargetMultiple())
		{
			Object elementBucket = source.mdfGetValue(role);
			// A negative position means append. Positional insert applies only to list-backed
			// values, and an out-of-range position falls back to appending.
			if ((position >= 0) && (elementBucket instanceof MDFListImpl))
			{
				try
				{
					((MDFFeatureListImpl) elementBucket).add(position, relationValue);
				}
				catch (OutOfBoundsException e)
				{
					((MDFFeatureListImpl) elementBucket).add(relationValue);
				}
			}
			else
			{
				((Collection<Object>) elementBucket).add(relationValue);
			}
		}
		else
		{
			// Only setting the identical value again is refused; a different existing value is
			// simply replaced.
			if (!isRelationValueSet(source, relationValue, role))
			{
				source.mdfSetValue(role, relationValue);
			}
			else
			{
				throw new MDFRuntimeException("Trying to create a relation which does already exist.");
			}
		}
	}

	/**
	 * Remove value from relation.
	 * 
	 * @param anchorObj start target
	 * @param relationName relation name
	 * @param relationValue value to remove
	 */
	@SuppressWarnings("rawtypes")
	public static void removeRelationValue(final MDFObject anchorObj, final String relationName, final Object relationValue)
	{
		if (anchorObj.mdfGetClass().mdfGetRelationInfo(relationName).isToTargetMultiple())
		{
			MDFListImpl targetCollection = (MDFListImpl) anchorObj.mdfGetValue(relationName);
			// A missing value only logs a warning, and only for object values, so removal stays
			// idempotent.
			if (!targetCollection.remove(relationValue))
			{
				if (relationValue instanceof MDFObject)
				{
					Log.warning("The relation {2}: {0} -> {1} should be deleted, but is not existing in the target outermost.",
							anchorObj.getXMIID(), ((MDFObject) relationValue).getXMIID(), relationName);
				}
			}
		}
		else
		{
			Object targetItem = anchorObj.mdfGetValue(relationName);
			// A single value is cleared only if it is unset or is the given value; any other
			// current value is left alone.
			if ((targetItem == null) || (targetItem == relationValue))
			{
				anchorObj.mdfSetValue(relationName, null);
			}
		}
	}
}
