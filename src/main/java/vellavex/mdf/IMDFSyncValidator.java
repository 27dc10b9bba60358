package vellavex.mdf;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.CloneEnvironment;
import vellavex.core.mm.container.MContainer;

/**
 * OSGi service that takes part in the container synchronization of artifacts of given classes.
 */
public interface IMDFSyncValidator {

	/** The interface classes of the artifacts the validator is asked for. */
	Collection<Class<?>> getClassesForSyncValidator();

	/** Whether the artifact is synchronized into the reuses. */
	boolean syncArtifact(MDFObject artifact, CloneEnvironment cloneEnvironment);

	/** Whether the artifact is copied into the context when it is synchronized between the containers. */
	boolean needContextCopy(MDFObject artifact, MContainer<?> sourceContainer, MContainer<?> targetContainer);

	/** Whether the relation is synchronized like a type-of relation. */
	boolean isRelationHandledLikeTypeOf(MDFObject source, String relationName, MDFObject target);
}
