package vellavex.mdf.bridge;

import javax.jmi.reflect.RefObject;

/**
 * Facts about the relations of one metamodel that the bridge keeps per metamodel (the
 * "metamodel dependant storage").
 */
public interface IMDFMetaModelInfo
{
	/**
	 * @param type an object of the metamodel or its MOF class
	 * @param relationName the relation name on the type's side
	 * @return the qualified name of the opposite end of the relation, or <code>null</code>
	 */
	String getOppositeRelationName(RefObject type, String relationName);

	/**
	 * @param qualifiedRelationName a qualified relation end name
	 * @return true if the end is a type-of end or a change of it requires a check-in
	 */
	boolean isTypeOfEndOrRequiresCheckin(String qualifiedRelationName);
}
