package ru.jallezo.mdf.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Internal Helper class to store existing linked artifacts.
 * The cache is stored in a time slice map of the outermost package.
 */
public class LinkedWithCache 
{
	/**
	 * Created by the outermost package as a time-slice map, so its contents follow the package's
	 * time slices.
	 */
	private Map<LinkedWithKey, MDFObject> _map;
	
	private final IInternalMDFOutermostPackage _outermost;
	
	public LinkedWithCache(IInternalMDFOutermostPackage outermost)
	{
		super();
		
		_outermost = outermost;
		
		createMap();
	}
	
	private void createMap()
	{
		// Starts from an empty map.
		_map = _outermost.createTimeSliceHashMap(LinkedWithKey.class, MDFObject.class, Collections.emptyMap(), null);
	}

	/**
	 * Returns the {@link MDFObject}
	 * @param className: the classname
	 * @param attribute: e.g. the <i>uniqueCoreId</i>
	 * @param attributeValue: the <i>uniqueCoreId-Uuid</i>
	 * @return the cached artifact or <i>null</i>
	 */
	public MDFObject get(String className, String attribute, String attributeValue)
	{
		// Throws NullPointerException if any key part is null, so a lookup with a null part fails
		// instead of returning null.
		LinkedWithKey key = new LinkedWithKey(className, attribute, attributeValue);
		
		return _map.get(key);
	}

	/**
	 * Puts the given artefact into the cache.
	 * @param className
	 * @param attribute
	 * @param attributeValue
	 * @param artifact
	 */
	public void put(String className, String attribute, String attributeValue, MDFObject artifact)
	{
		// Null artifacts are rejected, so a null result from get always means "not cached".
		Objects.requireNonNull( artifact, "artifact" );
		LinkedWithKey key = new LinkedWithKey(className, attribute, attributeValue);

		_map.put(key, artifact);
	}

	/**
	 * Removes an {@link MDFObject} from this cache.
	 * @param className
	 * @param attribute
	 * @param attributeValue
	 */
	public void remove(String className, String attribute, String attributeValue)
	{
		LinkedWithKey key = new LinkedWithKey(className, attribute, attributeValue);
		_map.remove(key);
	}
	
	/**
	 * Map key; the attribute value is matched case-insensitively, so "ABC" and "abc" find the same
	 * entry.
	 */
	private static class LinkedWithKey
	{
		private final String _className;
		private final String _attribute;
		private final String _attributeValue;
		
		public LinkedWithKey(String className, String attribute, String attributeValue)
		{			
			_className = Objects.requireNonNull( className, "className" );
			_attribute = Objects.requireNonNull( attribute, "attribute" );
			_attributeValue = Objects.requireNonNull( attributeValue, "attributeValue" );
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (other == null || this.getClass() != other.getClass())
			{
				return false;
			}
			LinkedWithKey castOther = (LinkedWithKey)other; 
			// the attribute value is compared case-insensitively
			if (!Objects.equals(_className, castOther._className) 
					|| !Objects.equals(_attribute, castOther._attribute)
					|| !_attributeValue.equalsIgnoreCase(castOther._attributeValue))
			{
				return false;
			}
			
			return true;
		}

		@Override
		public int hashCode()
		{
			// Lower-casing the value keeps hashCode consistent with the case-insensitive equals.
			return Objects.hash(_className, _attribute, _attributeValue.toLowerCase());
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();

			sb.append("LinkedWithKey [")
			.append("_className=").append(_className)
			.append(", _attribute=").append(_attribute)
			.append(", _attributeValue=").append(_attributeValue)
			.append("]");
			
			return sb.toString();
		}
	}
}
