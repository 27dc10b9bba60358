package vi.mdf.nodsl.modeling.datatypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * Attribute value type: the UUID of a commit (check-in) that an artifact was last stored with.
 */
public final class CommitUUID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _uuid;

	public CommitUUID(String uuid)
	{
		_uuid = uuid;
	}

	public String getUUID()
	{
		return _uuid;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two instances with null uuids are equal; hashCode uses the same field.
		return obj instanceof CommitUUID && Objects.equals(_uuid, ((CommitUUID) obj)._uuid);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(_uuid);
	}

	@Override
	public String toString()
	{
		// A null uuid shows as "null".
		return String.valueOf(_uuid);
	}
}
