package vi.mdf.nodsl.modeling.datatypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * Attribute value type: the id under which an artifact can be referenced from other models. The
 * outermost package registers the artifact under this id; a {@link ModelArtefactReference} with
 * the same id refers to it.
 */
public final class ModelArtefactReferenceID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _id;

	public ModelArtefactReferenceID(String id)
	{
		_id = id;
	}

	public String getID()
	{
		return _id;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality is by value of the id, null included, and together with hashCode this lets the
		// id serve as a map key.
		return obj instanceof ModelArtefactReferenceID && Objects.equals(_id, ((ModelArtefactReferenceID) obj)._id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(_id);
	}

	@Override
	public String toString()
	{
		// A null id shows as "null".
		return String.valueOf(_id);
	}
}
