package com.elredor.generalStore.model.authority;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jmi.reflect.IAccessRestricted;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Cache of the access rights of model elements: read and write right of the element and of
 * its attributes, explicit write rights, rights during creation, which elements and attributes
 * have their rights worked out already, and attributes that are read-only for a while.
 */
public interface IAccessCacheProvider
{
	void setReadAccess(IAccessRestricted object, boolean readAccess);

	boolean hasReadAccess(IAccessRestricted object);

	void setReadAccess(IAccessRestricted object, boolean readAccess, String attribute);

	boolean hasReadAccess(IAccessRestricted object, String attribute);

	void setWriteAccess(IAccessRestricted object, boolean writeAccess);

	boolean hasWriteAccess(IAccessRestricted object);

	void setWriteAccess(IAccessRestricted object, boolean writeAccess, String attribute);

	boolean hasWriteAccess(IAccessRestricted object, String attribute);

	/**
	 * Marks an attribute as writable even where the element is not.
	 */
	void setExplicitWriteAccess(IAccessRestricted object, boolean explicitWriteAccess, String attribute);

	boolean hasExplicitWriteAccess(IAccessRestricted object, String attribute);

	/**
	 * Marks an attribute as writable only while the element is being created.
	 */
	void setWriteAccessDuringCreation(IAccessRestricted object, boolean writeAccess, String attribute);

	boolean hasWriteAccessDuringCreation(IAccessRestricted object, String attribute);

	/**
	 * Marks an attribute as writable when the element is not locked.
	 */
	void setWriteAccessIfNotLocked(IAccessRestricted object, boolean writeAccessIfNotLocked, String attribute);

	boolean hasWriteAccessIfNotLocked(IAccessRestricted object, String attribute);

	/**
	 * Records that the rights of the element are worked out.
	 */
	void setRightsManagementInitialized(IAccessRestricted object, boolean initialized);

	boolean isRightsManagementInitialized(IAccessRestricted object);

	/**
	 * Records that the rights of an attribute of the element are worked out.
	 */
	void setAttributeInitialized(IAccessRestricted object, String attribute, boolean initialized);

	boolean isAttributeInitialized(IAccessRestricted object, String attribute);

	/**
	 * Forgets the attribute rights of the element.
	 */
	void clearInitializedAttributes(IAccessRestricted object);

	/**
	 * Forgets all cached rights.
	 */
	void clearAuthorityCaches();

	/**
	 * Marks an attribute as read-only for a while (or clears the mark).
	 */
	void setTemporarilyNotWriteable(IAccessRestricted object, boolean notWriteable, String attribute);

	boolean isTemporarilyNotWriteable(IAccessRestricted object, String attribute);

	/**
	 * Clears all temporary read-only marks.
	 */
	void resetTemporarilyNotWriteableAttributes();

	/**
	 * Writes the temporary read-only marks as properties: XMI id of the element to the comma
	 * separated attribute names. Nothing is written without marks.
	 */
	void write(OutputStream stream) throws IOException;

	/**
	 * Reads marks written by {@link #write(OutputStream)} and adds them to the current ones;
	 * elements that the package does not know are skipped.
	 */
	void read(InputStream stream, MDFOutermostPackage mdfop) throws IOException;

	/**
	 * Access cache that keeps all rights in its own maps and leaves the status flags of the
	 * elements alone, so several of them (e.g. one per thread) can stand side by side. An
	 * element or attribute has a right only once it was granted.
	 */
	class SimpleAccessCacheProvider implements IAccessCacheProvider
	{
		/**
		 * Element rights are kept as grants: a new cache denies read, write and initialized until
		 * they are set.
		 */
		private final Set<IAccessRestricted> _readable = new HashSet<IAccessRestricted>();
		private final Set<IAccessRestricted> _writable = new HashSet<IAccessRestricted>();
		private final Set<IAccessRestricted> _initialized = new HashSet<IAccessRestricted>();
		/**
		 * Attribute read rights are kept as denials: an attribute stays readable unless it is
		 * marked here.
		 */
		private final Map<IAccessRestricted, Set<String>> _invisibleAttributes = new HashMap<IAccessRestricted, Set<String>>();
		/**
		 * Attribute write rights are likewise kept as denials.
		 */
		private final Map<IAccessRestricted, Set<String>> _notWritableAttributes = new HashMap<IAccessRestricted, Set<String>>();
		private final Map<IAccessRestricted, Set<String>> _explicitlyWritableAttributes = new HashMap<IAccessRestricted, Set<String>>();
		private final Map<IAccessRestricted, Set<String>> _writableDuringCreationAttributes = new HashMap<IAccessRestricted, Set<String>>();
		private final Map<IAccessRestricted, Set<String>> _writableIfNotLockedAttributes = new HashMap<IAccessRestricted, Set<String>>();
		private final Map<IAccessRestricted, Set<String>> _initializedAttributes = new HashMap<IAccessRestricted, Set<String>>();
		/**
		 * Not final, because resetTemporarilyNotWriteableAttributes swaps in a new map instead of
		 * clearing this one.
		 */
		private Map<IAccessRestricted, Set<String>> _temporarilyNotWriteableAttributes = new HashMap<IAccessRestricted, Set<String>>();

		private static void mark(Set<IAccessRestricted> set, IAccessRestricted object, boolean value)
		{
			if (value)
			{
				set.add(object);
			}
			else
			{
				set.remove(object);
			}
		}

		/**
		 * The set is created on the first grant. Clearing the last attribute leaves an empty set
		 * in the map, which write skips.
		 */
		private static void mark(Map<IAccessRestricted, Set<String>> map, IAccessRestricted object, String attribute,
				boolean value)
		{
			Set<String> attributes = map.get(object);
			if (value)
			{
				if (attributes == null)
				{
					attributes = new HashSet<String>();
					map.put(object, attributes);
				}
				attributes.add(attribute);
			}
			else if (attributes != null)
			{
				attributes.remove(attribute);
			}
		}

		/**
		 * An element with no entry counts as not marked for every attribute.
		 */
		private static boolean isMarked(Map<IAccessRestricted, Set<String>> map, IAccessRestricted object, String attribute)
		{
			Set<String> attributes = map.get(object);
			return attributes != null && attributes.contains(attribute);
		}

		@Override
		public void setReadAccess(IAccessRestricted object, boolean readAccess)
		{
			mark(_readable, object, readAccess);
		}

		@Override
		public boolean hasReadAccess(IAccessRestricted object)
		{
			return _readable.contains(object);
		}

		@Override
		public void setReadAccess(IAccessRestricted object, boolean readAccess, String attribute)
		{
			// Stored inverted: granting read access removes the invisible mark, and denying it
			// adds the mark.
			mark(_invisibleAttributes, object, attribute, !readAccess);
		}

		@Override
		public boolean hasReadAccess(IAccessRestricted object, String attribute)
		{
			return !isMarked(_invisibleAttributes, object, attribute);
		}

		@Override
		public void setWriteAccess(IAccessRestricted object, boolean writeAccess)
		{
			mark(_writable, object, writeAccess);
		}

		@Override
		public boolean hasWriteAccess(IAccessRestricted object)
		{
			return _writable.contains(object);
		}

		@Override
		public void setWriteAccess(IAccessRestricted object, boolean writeAccess, String attribute)
		{
			mark(_notWritableAttributes, object, attribute, !writeAccess);
		}

		@Override
		public boolean hasWriteAccess(IAccessRestricted object, String attribute)
		{
			// Example: after setReadAccess(o, false, "a"), hasWriteAccess(o, "a") is false as
			// well.
			return !isMarked(_invisibleAttributes, object, attribute) && !isMarked(_notWritableAttributes, object, attribute)
					&& !isMarked(_writableDuringCreationAttributes, object, attribute);
		}

		@Override
		public void setExplicitWriteAccess(IAccessRestricted object, boolean explicitWriteAccess, String attribute)
		{
			mark(_explicitlyWritableAttributes, object, attribute, explicitWriteAccess);
		}

		@Override
		public boolean hasExplicitWriteAccess(IAccessRestricted object, String attribute)
		{
			return isMarked(_explicitlyWritableAttributes, object, attribute);
		}

		@Override
		public void setWriteAccessDuringCreation(IAccessRestricted object, boolean writeAccess, String attribute)
		{
			mark(_writableDuringCreationAttributes, object, attribute, writeAccess);
		}

		@Override
		public boolean hasWriteAccessDuringCreation(IAccessRestricted object, String attribute)
		{
			return isMarked(_writableDuringCreationAttributes, object, attribute);
		}

		@Override
		public void setWriteAccessIfNotLocked(IAccessRestricted object, boolean writeAccessIfNotLocked, String attribute)
		{
			mark(_writableIfNotLockedAttributes, object, attribute, writeAccessIfNotLocked);
		}

		@Override
		public boolean hasWriteAccessIfNotLocked(IAccessRestricted object, String attribute)
		{
			return isMarked(_writableIfNotLockedAttributes, object, attribute);
		}

		@Override
		public void setRightsManagementInitialized(IAccessRestricted object, boolean initialized)
		{
			mark(_initialized, object, initialized);
		}

		@Override
		public boolean isRightsManagementInitialized(IAccessRestricted object)
		{
			return _initialized.contains(object);
		}

		@Override
		public synchronized void setAttributeInitialized(IAccessRestricted object, String attribute, boolean initialized)
		{
			mark(_initializedAttributes, object, attribute, initialized);
		}

		@Override
		public boolean isAttributeInitialized(IAccessRestricted object, String attribute)
		{
			return isMarked(_initializedAttributes, object, attribute);
		}

		@Override
		public void clearInitializedAttributes(IAccessRestricted object)
		{
			// The element's own read, write and initialized marks stay; only its per-attribute
			// entries go.
			_initializedAttributes.remove(object);
			_notWritableAttributes.remove(object);
			_invisibleAttributes.remove(object);
			_explicitlyWritableAttributes.remove(object);
			_writableDuringCreationAttributes.remove(object);
		}

		@Override
		public void clearAuthorityCaches()
		{
			// Temporary read-only marks are left here; resetTemporarilyNotWriteableAttributes
			// clears those.
			_readable.clear();
			_writable.clear();
			_initialized.clear();
			_invisibleAttributes.clear();
			_notWritableAttributes.clear();
			_explicitlyWritableAttributes.clear();
			_writableDuringCreationAttributes.clear();
			_writableIfNotLockedAttributes.clear();
			_initializedAttributes.clear();
		}

		@Override
		public void setTemporarilyNotWriteable(IAccessRestricted object, boolean notWriteable, String attribute)
		{
			mark(_temporarilyNotWriteableAttributes, object, attribute, notWriteable);
		}

		@Override
		public boolean isTemporarilyNotWriteable(IAccessRestricted object, String attribute)
		{
			return isMarked(_temporarilyNotWriteableAttributes, object, attribute);
		}

		@Override
		public void resetTemporarilyNotWriteableAttributes()
		{
			_temporarilyNotWriteableAttributes = new HashMap<IAccessRestricted, Set<String>>();
		}

		@Override
		public void write(OutputStream stream) throws IOException
		{
			Properties props = new Properties();
			for (Map.Entry<IAccessRestricted, Set<String>> entry : _temporarilyNotWriteableAttributes.entrySet())
			{
				// Keys that are not MDFObject have no XMI id to write under, and emptied sets
				// carry nothing, so both are skipped.
				if (!entry.getValue().isEmpty() && entry.getKey() instanceof MDFObject)
				{
					// Example: attributes name and type of element X give X=name,type. The order
					// follows the set and is not fixed.
					props.setProperty(((MDFObject) entry.getKey()).getXMIID(), String.join(",", entry.getValue()));
				}
			}
			// A cache without marks writes no bytes at all, not even the comment header; reading
			// such a stream yields no marks.
			if (!props.isEmpty())
			{
				props.store(stream, "Attributes per artifact marked as currently read only.");
			}
		}

		@Override
		public void read(InputStream stream, MDFOutermostPackage mdfop) throws IOException
		{
			Properties props = new Properties();
			// Reads the same Properties format that write stores.
			props.load(stream);
			for (Map.Entry<Object, Object> entry : props.entrySet())
			{
				MDFObject element = mdfop.getElementByXmiId((String) entry.getKey());
				// A null result fails the instanceof test, so missing elements and elements
				// without access rights are skipped.
				if (element instanceof IAccessRestricted)
				{
					// Splits the written value back into names, e.g. "name,type" gives name and
					// type. The marks are added to any already present.
					for (String attribute : Arrays.asList(((String) entry.getValue()).split(",")))
					{
						mark(_temporarilyNotWriteableAttributes, (IAccessRestricted) element, attribute, true);
					}
				}
			}
		}
	}
}
