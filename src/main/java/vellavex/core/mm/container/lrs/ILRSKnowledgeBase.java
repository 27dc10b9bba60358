package vellavex.core.mm.container.lrs;

import java.util.Optional;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;

/**
 * Knows the local reuse sequences (LRS) to give to reuses in their contexts.
 */
public interface ILRSKnowledgeBase {

	/** The LRS known for the object in the container, if any. */
	Optional<Integer> getLRSForObject(String objectID, MContainer<?> container, MContainer<?> parentContainer,
			MContainerType<?> containerType);

	/**
	 * Whether the knowledge base holds an entry for the context with this id.
	 */
	boolean isInKnowledgeBase(String contextId);

	/** Whether the object needs a new LRS of its own. */
	boolean doesRequireNewIndependendLRS(String objectId);
}
