package ru.jallezo.mdf.ext;

import vellavex.mdf.modification.ModifiableState;

import java.util.Map;
import java.util.Set;

/**
 * Result of a missing state validation: the states that must be added to objects and those that
 * are no longer needed.
 */
public class MissingStateValidationResult
{
	private final Map<MDFObject, Set<ModifiableState>> _modifiableStatesToAdd;

	private final Map<MDFObjectWrapper, Set<ModifiableState>> _modifiableStatesToRemove;

	public MissingStateValidationResult(final Map<MDFObject, Set<ModifiableState>> modifiableStatesToAdd,
			final Map<MDFObjectWrapper, Set<ModifiableState>> modifiableStatesToRemove)
	{
		_modifiableStatesToAdd = modifiableStatesToAdd;
		_modifiableStatesToRemove = modifiableStatesToRemove;
	}

	public Map<MDFObject, Set<ModifiableState>> getModifiableStatesToAdd()
	{
		return _modifiableStatesToAdd;
	}

	public Map<MDFObjectWrapper, Set<ModifiableState>> getModifiableStatesToRemove()
	{
		return _modifiableStatesToRemove;
	}
}
