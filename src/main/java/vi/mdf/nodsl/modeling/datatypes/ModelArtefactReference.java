package vi.mdf.nodsl.modeling.datatypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * Attribute value type: a reference to an artifact by its {@link ModelArtefactReferenceID}, which
 * may stand in another model.
 */
public final class ModelArtefactReference implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _referencedId;

	/**
	 * Only the factory creates instances, a new one on each call, so compare references with
	 * equals, not ==.
	 */
	private ModelArtefactReference(String referencedId)
	{
		_referencedId = referencedId;
	}

	/** The reference to the artifact with the model artefact reference id referencedId. */
	public static ModelArtefactReference getModelArtefactReference(String referencedId)
	{
		return new ModelArtefactReference(referencedId);
	}

	/** The id (see {@link ModelArtefactReferenceID#getID()}) of the referenced artifact. */
	public String getReferencedID()
	{
		return _referencedId;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two references are equal when their ids are equal, null ids included; hashCode uses the
		// same id.
		return obj instanceof ModelArtefactReference && Objects.equals(_referencedId, ((ModelArtefactReference) obj)._referencedId);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(_referencedId);
	}

	@Override
	public String toString()
	{
		// A null id shows as "null".
		return String.valueOf(_referencedId);
	}
}
