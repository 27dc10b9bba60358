package vellavex.mdf.scope;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * A scope definition. A scope always needs a name and a UUID. Set of objects
 * (scope) is optional: either scope is added to existing set or to scope root
 * set. The default scope does not need an own set of objects.
 * 
 */
public class MDFScope implements Cloneable, IMDFScope {

	private String _scopeUUID;
	private String _name;
	/**
	 * Enum what has been removed from scope
	 */
	public static enum MDFArtifactFromScopeRemovedKind {
		NONE, REMOVED_FROM_SCOPE, REMOVED_FROM_TEMPORARY
	}

	/**
	 * HashSet membership relies on MDFScopeRoot equality, so two roots with equal ids count as one
	 * entry.
	 */
	private HashSet<MDFScopeRoot> scopeElements = new HashSet<>();
	private HashSet<MDFScopeRoot> temporaryScopeElements = new HashSet<>();
	/**
	 * Kept by reference and may be null; clone() copies it by reference as well.
	 */
	private Set<String> defaultScopeXmiids;

	/**
	 * Simple constructor. Default scope set is not contained
	 * 
	 * @param scopeUuid unique scope id
	 * @param name      name of scope
	 */
	public MDFScope(String scopeUuid, String name) {
		this(scopeUuid, name, null, null, null);
	}

	/**
	 * Constructor initializing all fields
	 * 
	 * @param scopeUUID               unique scope id
	 * @param name                    name of scope
	 * @param scopeElements           scope xmiids
	 * @param temporaryScopeElements  temporary scope xmiids
	 * @param defaultScopeXmiids      default scope xmiids
	 */
	public MDFScope(String scopeUUID, String name, Set<MDFScopeRoot> scopeElements,
			Set<MDFScopeRoot> temporaryScopeElements, Set<String> defaultScopeXmiids) {
		super();
		_scopeUUID = scopeUUID;
		_name = name;

		// Incoming sets are copied, so later changes to the caller's sets do not affect this
		// scope.
		if (scopeElements != null)
			this.scopeElements.addAll(scopeElements);
		if (temporaryScopeElements != null)
			this.temporaryScopeElements.addAll(temporaryScopeElements);
		this.defaultScopeXmiids = defaultScopeXmiids;
	}

	/**
	 * @return name of scope
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Setter for name field
	 * 
	 * @param name
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * @return id of scope
	 */
	public String getScopeUUID() {
		return _scopeUUID;
	}

	/**
	 * 
	 * @param xmiid     XMI id of the element to be added
	 * @param uuid      MDF UUID of the element to be added
	 * @param temporary true if object is added to temprorary objects
	 */
	public void addToScope(String xmiid, String uuid, boolean temporary) {
		if (temporary) {
			temporaryScopeElements.add(new MDFScopeRoot(uuid, xmiid));
		} else {
			scopeElements.add(new MDFScopeRoot(uuid, xmiid));
		}
	}

	/**
	 * Adds scope root either to temporary or regular scope elements
	 * @param scopeRoot
	 * @param temporary
	 */
	public void addToScope(MDFScopeRoot scopeRoot, boolean temporary) {
		if (temporary) {
			temporaryScopeElements.add(scopeRoot);
		} else {
			scopeElements.add(scopeRoot);
		}
	}

	/**
	 * 
	 * @param xmiid
	 * @return kind of removal
	 */
	public MDFArtifactFromScopeRemovedKind removeFromScope(String xmiid) {
		// The temporary set is checked first; if an id is in both sets, only the temporary entry
		// is removed and the regular one stays.
		if (temporaryScopeElements.removeIf(x -> x.getXmiid().equals(xmiid))) {
			return MDFArtifactFromScopeRemovedKind.REMOVED_FROM_TEMPORARY;
		}
		// removeIf drops every root with this XMI id, because duplicates by id can exist.
		if (scopeElements.removeIf(x -> x.getXmiid().equals(xmiid))) {
			return MDFArtifactFromScopeRemovedKind.REMOVED_FROM_SCOPE;
		}
		return MDFArtifactFromScopeRemovedKind.NONE;
	}

	/**
	 * Both root sets are shallow copies: the clone shares the MDFScopeRoot instances, so
	 * replaceXmiid on either scope changes both.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		MDFScope _cloned = (MDFScope) super.clone();
		_cloned._name = this._name;
		_cloned._scopeUUID = this._scopeUUID;
		_cloned.scopeElements = (HashSet<MDFScopeRoot>) scopeElements.clone();
		_cloned.temporaryScopeElements = (HashSet<MDFScopeRoot>) temporaryScopeElements.clone();
		return _cloned;
	}

	/**
	 * Returns the live set; callers that change it change the scope directly.
	 */
	public Set<MDFScopeRoot> getScopeElements() {
		return scopeElements;
	}

	public Set<MDFScopeRoot> getTemporaryScopeElements() {
		return temporaryScopeElements;
	}

	/**
	 * @return scope xmiids
	 */
	public Set<String> getScopeElementXmiids() {
		// Builds a new set on each call, so changing the result has no effect on the scope.
		return scopeElements.stream().map(root -> root.getXmiid()).collect(Collectors.toSet());
	}

	public Set<String> getTemporaryScopeElementXmiids() {
		return temporaryScopeElements.stream().map(root -> root.getXmiid()).collect(Collectors.toSet());
	}

	public Set<String> getScopeElementUuids() {
		return scopeElements.stream().map(root -> root.getUuid()).collect(Collectors.toSet());
	}

	public Set<String> getTemporaryScopeElementUuids() {
		return temporaryScopeElements.stream().map(root -> root.getUuid()).collect(Collectors.toSet());
	}

	public Set<String> getDefaultScopeElementsXmiids() {
		return defaultScopeXmiids;
	}

	/**
	 * Changes the roots in place instead of replacing them; safe for the hash sets only because
	 * the hash code of MDFScopeRoot does not depend on the xmiid.
	 */
	public void replaceXmiid(String oldXmiid, String newXmiid) {
		for (MDFScopeRoot root : scopeElements) {
			if (root.getXmiid().equals(oldXmiid)) {
				root.setXmiid(newXmiid);
			}
		}
		for (MDFScopeRoot root : temporaryScopeElements) {
			if (root.getXmiid().equals(oldXmiid)) {
				root.setXmiid(newXmiid);
			}
		}
		
	}

	/**
	 * Removes redundant Xmiids in a collection with the semantic of: If parent is
	 * in collection, remove all children.
	 * 
	 * @param mdfop
	 * @param additionalRootClass
	 */
	public void clearRedundanciesInScopeDefinition(MDFOutermostPackage mdfop, MDFObject additionalRootClass) {
		Iterator<MDFScopeRoot> iteratorScopeDefinition = getScopeElements().iterator();
		while (iteratorScopeDefinition.hasNext()) {
			String xmiid = iteratorScopeDefinition.next().getXmiid();
			MDFObject object = mdfop.getElementByXmiId(xmiid);
			if (object != null && MDFScopeUtil.isAncestorOf(additionalRootClass, object)) {
				iteratorScopeDefinition.remove();
			}
		}
		Iterator<MDFScopeRoot> iteratorTemporaryScopeDefinition = getTemporaryScopeElements().iterator();
		while (iteratorTemporaryScopeDefinition.hasNext()) {
			String xmiid = iteratorTemporaryScopeDefinition.next().getXmiid();
			MDFObject object = mdfop.getElementByXmiId(xmiid);
			if (object != null && MDFScopeUtil.isAncestorOf(additionalRootClass, object)) {
				iteratorTemporaryScopeDefinition.remove();
			}
		}
	}

	/**
	 * Matching is by XMI id, not by object identity, because roots from another set are separate
	 * instances.
	 */
	public void removeFromTemporary(Set<MDFScopeRoot> intersection) {
		for (MDFScopeRoot e : intersection) {
			temporaryScopeElements.removeIf(x -> e.getXmiid().equals(x.getXmiid()));
		}
	}

	/**
	 * A scope is predefined when it comes with a default scope set.
	 */
	@Override
	public boolean isPredefined() {
		return defaultScopeXmiids != null;
	}
}
