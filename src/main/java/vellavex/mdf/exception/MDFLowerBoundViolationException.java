package vellavex.mdf.exception;

import vellavex.mdf.util.MDFObjectRelation;

import java.util.List;

/**
 * Thrown when relations would fall below their lower bound (e.g. a required relation left
 * empty).
 */
public class MDFLowerBoundViolationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized copy has a null list; the message still names the relations.
	 */
	private final transient List<MDFObjectRelation> _invalidRelations;

	public MDFLowerBoundViolationException(final List<MDFObjectRelation> invalidRelations)
	{
		// Two relations give e.g. "lower bound violated by 2 relation(s): [a, b]"; a null list
		// throws here.
		super("lower bound violated by " + invalidRelations.size() + " relation(s): " + invalidRelations);
		// The list is kept as passed, so later changes by the caller show through the getter.
		_invalidRelations = invalidRelations;
	}

	/**
	 * @return the relations whose lower bound is violated
	 */
	public List<MDFObjectRelation> getInvalidRelations()
	{
		return _invalidRelations;
	}
}
