package vi.mdf.nodsl.modeling.util.function;

import java.util.Objects;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.lrs.LRSUtil;

/**
 * Predicates on model objects that ask for reuses of an artifact.
 */
public final class ReuseOfArtifactPredicate
{
	/**
	 * Holds only static factories; never instantiated.
	 */
	private ReuseOfArtifactPredicate()
	{
	}

	/** Accepts the reuses of artifact. */
	public static Predicate<MDFObject> reuse(MDFObject artifact)
	{
		// The artifact itself is not accepted here unless it counts as a reuse of itself.
		return object -> object.isReuseOf(artifact);
	}

	/**
	 * Accepts artifact itself and those of its reuses whose containers have the same local reuse
	 * sequences up to parentContainer as the container of artifact.
	 */
	public static Predicate<MDFObject> reuseWithEqualLRS(MDFObject artifact, MContainer<?> parentContainer)
	{
		// The identity check passes artifact without building any path. Objects.equals makes two
		// null paths count as equal.
		return object -> object == artifact || (object.isReuseOf(artifact) && Objects.equals(
				LRSUtil.createLRSPath(object.mdfGetMDFContainer(), parentContainer),
				LRSUtil.createLRSPath(artifact.mdfGetMDFContainer(), parentContainer)));
	}
}
