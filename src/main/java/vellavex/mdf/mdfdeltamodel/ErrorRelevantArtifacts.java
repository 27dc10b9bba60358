package vellavex.mdf.mdfdeltamodel;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The artifacts that a check names in its error messages, collected while the check runs.
 */
public class ErrorRelevantArtifacts
{
	/**
	 * Keeps artifacts in first-added order; equal artifacts are held once.
	 */
	private final Set<MDFObject> _artifacts = new LinkedHashSet<>();

	public void add(final MDFObject artifact)
	{
		_artifacts.add(artifact);
	}

	public Set<MDFObject> getArtifacts()
	{
		// Returns the live set, not a copy.
		return _artifacts;
	}
}
