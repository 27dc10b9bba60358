package vellavex.mmregistry;

import java.util.Objects;

/**
 * Id and version of a metamodel. Two identifiers are equal when id and version are.
 */
public class MetamodelIdentifier implements IMetamodelIdentifier
{
	private final String _id;
	private final String _version;

	/**
	 * @param id the id of the metamodel
	 * @param version its version
	 */
	public MetamodelIdentifier(String id, String version)
	{
		_id = id;
		_version = version;
	}

	/**
	 * An identifier without version.
	 */
	public MetamodelIdentifier(String id)
	{
		this(id, null);
	}

	@Override
	public String getId()
	{
		return _id;
	}

	@Override
	public String getVersion()
	{
		return _version;
	}

	@Override
	public boolean isDefault()
	{
		// Only a null version counts as default; an empty version string does not.
		return _version == null;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Any IMetamodelIdentifier with an equal id and version compares equal, not only this
		// class.
		if (!(obj instanceof IMetamodelIdentifier))
		{
			return false;
		}
		IMetamodelIdentifier other = (IMetamodelIdentifier) obj;
		return Objects.equals(_id, other.getId()) && Objects.equals(_version, other.getVersion());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(_id, _version);
	}

	/**
	 * @return "id:version", or the id alone without version
	 */
	@Override
	public String toString()
	{
		// For example, id "UML" with version "1.4" gives "UML:1.4".
		return _version == null ? _id : _id + ":" + _version;
	}
}
