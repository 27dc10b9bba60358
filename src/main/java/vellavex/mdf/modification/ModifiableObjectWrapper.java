package vellavex.mdf.modification;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * An object or class proxy together with the feature whose modifiability is asked for
 * (<code>null</code> for the whole object). Usable as a map key.
 */
public class ModifiableObjectWrapper
{
	private final MDFFeatured _mdfFeatured;

	private final String _attributeName;

	public ModifiableObjectWrapper(final MDFFeatured mdfFeatured)
	{
		this(mdfFeatured, null);
	}

	public ModifiableObjectWrapper(final MDFFeatured mdfFeatured, final String attributeName)
	{
		_mdfFeatured = mdfFeatured;
		_attributeName = attributeName;
	}

	public MDFFeatured getMdfFeatured()
	{
		return _mdfFeatured;
	}

	/**
	 * @return the feature name, or <code>null</code> for the whole object
	 */
	public String getAttributeName()
	{
		return _attributeName;
	}

	public MDFOutermostPackage getOutermostPackage()
	{
		// Throws NullPointerException when the wrapper holds no featured object.
		return _mdfFeatured.mdfGetOutermostPackage();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof ModifiableObjectWrapper))
		{
			return false;
		}
		final ModifiableObjectWrapper other = (ModifiableObjectWrapper) obj;
		// Compares the featured object by identity, not equals, so two distinct objects that
		// compare equal stay separate map keys.
		return _mdfFeatured == other._mdfFeatured && Objects.equals(_attributeName, other._attributeName);
	}

	@Override
	public int hashCode()
	{
		// Must match equals: identity hash for the object, value hash for the attribute name.
		return System.identityHashCode(_mdfFeatured) * 31 + Objects.hashCode(_attributeName);
	}

	@Override
	public String toString()
	{
		// Renders as object.attribute, or the object alone when the whole object is meant.
		return _attributeName == null ? String.valueOf(_mdfFeatured) : _mdfFeatured + "." + _attributeName;
	}
}
