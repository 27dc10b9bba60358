package ru.jallezo.mdf.ext;

import vellavex.mdf.modification.ModifiableState;

import java.util.Map;
import java.util.Set;

/**
 * Service that decides which further states (locks, check-outs) objects need when one object
 * misses a state, e.g. the parent of a locked child.
 */
public interface IMissingStateValidator
{
	/**
	 * Decides which further states objects need because this artifact misses the given state.
	 */
	MissingStateValidationResult validate(MDFObjectWrapper artifact, ModifiableState missingState);

	/**
	 * Like {@link #validate}, but skips the subtrees recorded as finished in the cache and records
	 * the ones it finishes.
	 */
	MissingStateValidationResult validatePartially(MDFObjectWrapper artifact, ModifiableState missingState,
			Map<IFinishedModifiableStateSubtree, Boolean> finishedSubtreeCache);

	/**
	 * Makes the same decision for many artifacts at once, each with every state it misses, and
	 * returns one result for all.
	 */
	MissingStateValidationResult validateAll(Map<MDFObjectWrapper, Set<ModifiableState>> missingStates);
}
