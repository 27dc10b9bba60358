package vellavex.mdf.modification;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * A missing state of an object that is to be added or removed later.
 */
public class ModifiableStateObjectWrapper
{
	private final MDFObjectWrapper _object;

	private final ModifiableState _modifiableState;

	private final boolean _toAdd;

	public ModifiableStateObjectWrapper(final MDFObjectWrapper object, final ModifiableState modifiableState, final boolean toAdd)
	{
		_object = object;
		_modifiableState = modifiableState;
		_toAdd = toAdd;
	}

	public MDFObjectWrapper getObject()
	{
		return _object;
	}

	public ModifiableState getModifiableState()
	{
		return _modifiableState;
	}

	/**
	 * @return true if the state is to be added, false if it is to be removed
	 */
	public boolean isToAdd()
	{
		return _toAdd;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof ModifiableStateObjectWrapper))
		{
			return false;
		}
		final ModifiableStateObjectWrapper other = (ModifiableStateObjectWrapper) obj;
		// Equal only when object, state and direction all match, so adding and removing the same
		// state are separate entries.
		return _toAdd == other._toAdd && _modifiableState == other._modifiableState && Objects.equals(_object, other._object);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields that equals compares.
		return Objects.hash(_object, _modifiableState, Boolean.valueOf(_toAdd));
	}
}
