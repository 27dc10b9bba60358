/*
 * Pairs a changed object with the changed relation as a value: the object is compared by identity
 * and the relation by equals, so one change recorded twice counts once in a hash set.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * A change of a relation of an object, recorded for the checks after the operation.
 */
public final class RelationChange
{
	private final MDFObject _source;

	private final MDFRelationInfo _relationInfo;

	public RelationChange(MDFObject source, MDFRelationInfo relationInfo)
	{
		_source = source;
		_relationInfo = relationInfo;
	}

	/** The object whose relation changed. */
	public MDFObject getSource()
	{
		return _source;
	}

	public MDFRelationInfo getRelationInfo()
	{
		return _relationInfo;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only the very same source object matches; two null relation infos also match.
		return obj instanceof RelationChange && ((RelationChange) obj)._source == _source
				&& Objects.equals(((RelationChange) obj)._relationInfo, _relationInfo);
	}

	@Override
	public int hashCode()
	{
		// identityHashCode keeps the hash consistent with the identity test in equals.
		return 31 * System.identityHashCode(_source) + Objects.hashCode(_relationInfo);
	}

	@Override
	public String toString()
	{
		return "RelationChange [source=" + _source + ", relation=" + _relationInfo + "]";
	}
}
