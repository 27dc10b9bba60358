package vellavex.mdf.modification;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * Collects the modifiable states that a change requires, by object (and feature): merging adds
 * states to those already required, it never removes any.
 */
public final class ModifiableStateUtil
{
	private ModifiableStateUtil()
	{
	}

	/**
	 * Adds the states to those required for the wrapper.
	 */
	public static void mergeRequiredStatesForWrapper(final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates,
			final ModifiableObjectWrapper wrapper, final Collection<ModifiableState> states)
	{
		// A fresh EnumSet is built on every call, so neither the caller's collection nor a stored
		// unmodifiable constant is ever mutated.
		final Set<ModifiableState> merged = EnumSet.noneOf(ModifiableState.class);
		final Set<ModifiableState> present = requiredStates.get(wrapper);
		if (present != null)
		{
			merged.addAll(present);
		}
		// An empty states collection still leaves an entry for the wrapper, which is empty if
		// nothing was present before.
		merged.addAll(states);
		requiredStates.put(wrapper, merged);
	}

	/**
	 * Adds all required states of the second map to the first.
	 */
	public static void mergeRequiredStatesForWrapper(final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates,
			final Map<ModifiableObjectWrapper, Set<ModifiableState>> toMerge)
	{
		for (Map.Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry : toMerge.entrySet())
		{
			mergeRequiredStatesForWrapper(requiredStates, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Adds the states to those required for the whole object.
	 */
	public static void mergeRequiredStates(final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates, final MDFFeatured object,
			final Collection<ModifiableState> states)
	{
		mergeRequiredStatesForWrapper(requiredStates, new ModifiableObjectWrapper(object), states);
	}

	/**
	 * Adds the state to those required for each of the whole objects, in the requirements of the
	 * given context.
	 * 
	 * @param requiredStatesByContext the required states, by context ID
	 */
	public static void mergeRequiredStates(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredStatesByContext,
			final Collection<? extends MDFFeatured> objects, final ModifiableState state, final String contextID)
	{
		// The inner map for the context is created on first use, even when objects is empty.
		final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates = requiredStatesByContext.computeIfAbsent(contextID,
				key -> new HashMap<>());
		for (MDFFeatured object : objects)
		{
			// Each object is keyed as the whole object, with a null attribute name.
			mergeRequiredStates(requiredStates, object, EnumSet.of(state));
		}
	}
}
