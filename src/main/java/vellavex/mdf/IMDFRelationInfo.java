package vellavex.mdf;

/**
 * Die Eigenschaften einer Relation, wie sie die Zugriffs- und Sperrpruefung braucht. "ToTarget"
 * beschreibt das Ende zur Gegenseite, "ToSource" das Ende zum Quellobjekt.
 */
public interface IMDFRelationInfo {

	String getName();

	/**
	 * Each property comes twice, once per end: ToTarget for the end at the opposite object,
	 * ToSource for the end at the source object.
	 */
	boolean isToSourceIsComposite();

	boolean isToTargetIsComposite();

	boolean isToSourceIsTypeOf();

	boolean isToTargetIsTypeOf();

	boolean isToSourceMultiple();

	boolean isToTargetMultiple();

	boolean isToSourceIsOrdered();

	boolean isToTargetIsOrdered();

	boolean isToSourceOrderRelevant();

	boolean isToTargetOrderRelevant();

	boolean isToSourceComplexType();

	boolean isToTargetComplexType();

	boolean isToSourceHasUpperBound();

	boolean isToTargetHasUpperBound();

	boolean isToSourceIgnoreLockForRemove();

	boolean isToTargetIgnoreLockForRemove();

	boolean isToSourceRequiresSharedLock();

	boolean isToTargetRequiresSharedLock();

	boolean isIgnoreOnClientCommit();
}
