package vi.mdf.nodsl.modeling.internal.authority;

/**
 * Access to the objects of a model without the filters of scope and access rights.
 */
public interface IUnfilteredArtifactsAccess
{
	/** The object (or its proxy) with that XMI id, whether visible or not; null if there is none. */
	Object getElementByXmiIdUnfiltered(String xmiId);
}
