package vi.mdf.nodsl.modeling;

/**
 * Kind of a change of a relation.
 */
public enum RelationChangeType
{
	ADD,

	REMOVE
}
