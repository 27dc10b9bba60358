package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Entscheidet beim Klonen je Artefakt, ob es kopiert, wiederverwendet oder ausgelassen wird.
 */
public interface IArtifactCloneCallback {

	/**
	 * The returned kind decides whether the artifact is copied, reused or left out.
	 */
	ArtifactCloneKindEnum cloneArtifact(MDFObject artifact);
}
