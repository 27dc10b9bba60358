package vi.mdf.nodsl.modeling.internal.authority;

/**
 * Zugriff auf Artefakte ohne Filterung durch Rechte oder Sichtbarkeit.
 */
public interface IUnfilteredArtifactsAccess {

	/** The loaded artifact or proxy with the xmi id, not filtered by read access; null if none. */
	Object getElementByXmiIdUnfiltered(String xmiid);
}
