package ru.jallezo.mdf.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * Fills the attributes whose {@link MDFAttributeInfo#getTags() tags} hold the auto value kind: a
 * date attribute gets the current time, an id attribute the next id of that attribute in the
 * outermost package, any other attribute the user name; a creation value, whose time and user the
 * object sets itself, is the object's revision.
 */
@Component
public class MDFAutoValueSetter implements IMDFAutoValueSetter
{
	/** Per outermost package and attribute name, the highest id given out or set. */
	private final Map<MDFOutermostPackage, Map<String, Long>> _highestIds = new WeakHashMap<>();

	@Override
	public void setAutoValue(final MDFObject object, final String featureName, final MDFTag autoValueKind)
	{
		// A null feature name fills every attribute of the object's class that carries the kind; a
		// named feature unknown to the class gives a single null entry, which the loop skips.
		final MDFAttributeInfo[] attributes = featureName == null ? object.mdfGetClass().mdfGetAttributeInfos()
				: new MDFAttributeInfo[] { getAttributeInfo(object, featureName) };
		for (final MDFAttributeInfo attribute : attributes)
		{
			if (attribute != null && attribute.getTags().contains(autoValueKind))
			{
				attribute.setValue(object, getValue(object, attribute, autoValueKind));
			}
		}
	}

	/**
	 * The attribute of the object's class with the name, null if the class has none (the runtime
	 * names attributes such as the last modification time for every object; a generated class
	 * proxy throws for a name it does not know).
	 */
	private static MDFAttributeInfo getAttributeInfo(final MDFObject object, final String name)
	{
		try
		{
			return object.mdfGetClass().mdfGetAttributeInfo(name);
		}
		catch (IllegalArgumentException unknown)
		{
			return null;
		}
	}

	private Object getValue(final MDFObject object, final MDFAttributeInfo attribute, final MDFTag autoValueKind)
	{
		final Class<?> type = attribute.getFeatureType();
		if (autoValueKind == MDFTag.AUTO_VALUE_ID)
		{
			final long id;
			synchronized (_highestIds)
			{
				// The first id for an attribute in a package is 1, and each later call returns the
				// highest plus one; for example, highest 5 gives 6. The lock is needed because
				// neither map is thread-safe.
				id = _highestIds.computeIfAbsent(object.mdfGetOutermostPackage(), key -> new HashMap<>())
						.merge(attribute.getName(), 1L, (highest, one) -> highest + one);
			}
			// The counter is a long for either attribute type; only the returned boxed value
			// follows the attribute's type.
			return type == Integer.class || type == int.class ? Integer.valueOf((int) id) : Long.valueOf(id);
		}
		// This check runs after the id case, so an id attribute gets a number even if its type is
		// Date.
		if (type == Date.class)
		{
			return new Date();
		}
		return autoValueKind == MDFTag.AUTO_VALUE_CREATION ? object.mdfGetRevision()
				: getUserName(object.mdfGetOutermostPackage());
	}

	@Override
	public void autoValueChanged(final MDFObject object, final String featureName, final MDFTag autoValueKind,
			final long newValue)
	{
		synchronized (_highestIds)
		{
			// Math::max keeps the counter from moving back. With highest 7, setting 3 keeps 7;
			// setting 10 makes the next id 11.
			_highestIds.computeIfAbsent(object.mdfGetOutermostPackage(), key -> new HashMap<>())
					.merge(featureName, newValue, Math::max);
		}
	}

	/**
	 * Fills the attributes of the kind on each parent, up the composites as long as the child's class
	 * propagates its changes to the parent.
	 */
	@Override
	public void propagateAutoValueToParent(final MDFObject object, final MDFTag autoValueKind)
	{
		final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) object.mdfGetOutermostPackage();
		// Both modes hold for every parent update. Try-with-resources closes them in reverse
		// order, even on an exception.
		try (MDFAutoCloseable changeDocumentationDisabled = outermostPackage.execWithChangeDocumentationDisabled();
				MDFAutoCloseable autoValueSetting = outermostPackage.execWithAutoOrMarkerAttributeSetting())
		{
			MDFObject child = object;
			// The test is on the child, so the first class that does not propagate stops the walk
			// above it.
			for (MDFObject parent = object.refImmediateComposite(); parent != null
					&& child.mdfGetClass().isPropagateChangeToParent(); parent = parent.refImmediateComposite())
			{
				setAutoValue(parent, null, autoValueKind);
				child = parent;
			}
		}
	}

	@Override
	public String getUserName(final MDFOutermostPackage outermostPackage)
	{
		// The package is not used. The result is null if the JVM has no user.name property.
		return System.getProperty("user.name");
	}

	/**
	 * @return <code>null</code>: this setter keeps no time of the running operation, the object
	 *         takes the current time
	 */
	@Override
	public Date getOperationExecutionTime(final MDFOutermostPackage outermostPackage)
	{
		return null;
	}
}
