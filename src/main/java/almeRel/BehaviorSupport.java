package almeRel;

import java.util.Collection;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Behaviours (like "moveable") that a metamodel gives its classes: a class has a behaviour if it
 * carries a tag with the id {@link #BEHAVIOR_TAG_ID} that has the behaviour's name among its
 * values.
 */
public final class BehaviorSupport
{
	/**
	 * Id of the tags that name the behaviours of a class.
	 */
	public static final String BEHAVIOR_TAG_ID = "behavior";

	private BehaviorSupport()
	{
	}

	/**
	 * @return true if the object's class or one of its supertypes has the behaviour
	 */
	public static boolean hasBehavior(final RefObject object, final String behavior)
	{
		// The meta object must be a MofClass, or the cast throws.
		return hasBehaviorInHierarchy((MofClass) object.refMetaObject(), behavior);
	}

	private static boolean hasBehaviorInHierarchy(final GeneralizableElement element, final String behavior)
	{
		if (hasBehaviorTag(element, behavior))
		{
			return true;
		}
		// Supertypes are searched depth first without a visited set, so a shared supertype may be
		// checked more than once.
		for (Object supertype : element.getSupertypes())
		{
			if (hasBehaviorInHierarchy((GeneralizableElement) supertype, behavior))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the object's class itself (not a supertype) has the behaviour
	 */
	public static boolean hasBehaviorStrict(final RefObject object, final String behavior)
	{
		return hasBehaviorTag((MofClass) object.refMetaObject(), behavior);
	}

	/**
	 * An object is moveable without a declared behaviour if its parent holds it in a multi-valued
	 * composite role, where other objects of its kind may stand too.
	 */
	public static boolean isImplicitlyMoveable(final MDFObject object)
	{
		final MDFRelationInfo compositeRelation = object.mdfGetImmediateCompositeRelationInfo();
		// An object with no composite relation, such as a top-level object, is never implicitly
		// moveable.
		return compositeRelation != null && compositeRelation.isToSourceMultiple();
	}

	private static boolean hasBehaviorTag(final GeneralizableElement element, final String behavior)
	{
		final Collection<?> tags = element.getTag();
		for (Object tag : tags)
		{
			// A class may carry several behavior tags; any one that lists the behaviour is enough.
			if (BEHAVIOR_TAG_ID.equals(((Tag) tag).getTagId()) && ((Tag) tag).getValues().contains(behavior))
			{
				return true;
			}
		}
		return false;
	}
}
