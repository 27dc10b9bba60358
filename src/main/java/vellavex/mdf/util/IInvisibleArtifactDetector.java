package vellavex.mdf.util;

import javax.jmi.reflect.RefObject;

/**
 * OSGi service that tells whether an artifact is invisible to the user (e.g. hidden by access
 * rights), so that a dangling reference to it is no error.
 */
public interface IInvisibleArtifactDetector
{
	/**
	 * @param artifact the artifact or reference in question
	 * @param potentiallyIsAnDestructedUnresolvableRef true if it may be a reference that can no
	 *            longer be resolved
	 * @return true if the artifact is invisible
	 */
	boolean isInvisibleArtifact(RefObject artifact, boolean potentiallyIsAnDestructedUnresolvableRef);
}
