package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.ext.IShadowableObject;

/**
 * Infos about a shadow artifact.
 */
public class ShadowInfo
{
	/** Original of the shadowed objected. */
	private final IShadowableObject original;
	/** Whether the original was a new artifact. */
	private final boolean newArtifactShadow;

	/**
	 * C'tor.
	 * 
	 * @param original
	 *            Original.
	 * @param newArtifactShadow
	 *            Whether the original was a new artifact.
	 */
	public ShadowInfo(IShadowableObject original, boolean newArtifactShadow)
	{
		// The original is null for a new artifact, which has no committed counterpart.
		this.original = original;
		this.newArtifactShadow = newArtifactShadow;
	}

	/**
	 * Gets the original artifact of the shadow.
	 *
	 * @return Original.
	 */
	public IShadowableObject getOriginal()
	{
		return original;
	}

	/**
	 * Whether the original was a new artifact.
	 *
	 * @return New artifact.
	 */
	public boolean isNewArtifactShadow()
	{
		// True only for shadows registered for newly created artifacts.
		return newArtifactShadow;
	}
}
