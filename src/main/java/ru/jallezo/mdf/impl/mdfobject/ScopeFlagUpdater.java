/*
 * Adjusts in-scope flags on the two ends of a relation after the link between them is removed.
 * build reads the active scope UUID from the object's scope handler unless one is given, and the
 * updater holds both ends and the composite flags for one call to updateScopeFlagRemovedCase.
 */
package ru.jallezo.mdf.impl.mdfobject;

import ru.jallezo.mdf.ext.MDFObject;

import vellavex.mdf.scope.MDFScopeUtil;
import vi.mdf.nodsl.modeling.util.scope.TreeNotInScopeMarker;

public class ScopeFlagUpdater {
	private String _activeScopeUUID;
	private MDFObject _mdfObject;
	private Object _otherObject;
	private boolean _isComposite;
	private boolean _thisEndIsComposite;

	private ScopeFlagUpdater(String activeScopeUUID, MDFObject mdfObject, Object otherObject, boolean isComposite, boolean thisEndIsComposite) {
		_activeScopeUUID = activeScopeUUID;
		_mdfObject = mdfObject;
		_otherObject = otherObject;
		_isComposite = isComposite;
		_thisEndIsComposite = thisEndIsComposite;
	}

	/**
	 * Does nothing without another end, without an active scope, or for composite links, where
	 * scope flows from parent to children. For a plain link, when exactly one end is flagged in
	 * scope, the other end's tree is marked not in scope: this object in scope and the other not
	 * marks the other's tree.
	 */
	public void updateScopeFlagRemovedCase() {
		if (null == _otherObject) {
			return;
		}
		if (_activeScopeUUID == null) {// kein Scope aktiv
			return;
		}
		boolean oIsInScope = MDFScopeUtil.isInScopeFlagSet(_otherObject);
		boolean pIsInScope = MDFScopeUtil.isInScopeFlagSet(_mdfObject);
		if (_isComposite || _thisEndIsComposite) {// Scope Wert wird von Parent auf Childs gesetzt
			return;
		} else {
			if (pIsInScope && !oIsInScope) {
				markOtherObjectAsNotInScope();
			} else if (!pIsInScope && oIsInScope) {
				new TreeNotInScopeMarker().markTree(_mdfObject);
			}
			return;
		}
	}

	private void markOtherObjectAsNotInScope() {
		// Only an MDFObject end has its whole tree marked; any other object has just its own flag
		// cleared.
		if (_otherObject instanceof MDFObject) {
			new TreeNotInScopeMarker().markTree((MDFObject) _otherObject);
		} else {// Link Objekt, das nicht zum Tree gehört
			MDFScopeUtil.markAsNotInScope(_otherObject);
		}
	}

	public static ScopeFlagUpdater build(MDFObject mdfObject, Object otherObject, boolean isComposite, boolean thisEndIsComposite) {
		// The active scope UUID is read at each build; a null UUID makes
		// updateScopeFlagRemovedCase do nothing.
		String activeScopeUUID = mdfObject.mdfGetOutermostPackage().getMdfScopeHandler().getActiveScopeUUID();
		return build(activeScopeUUID, mdfObject, otherObject, isComposite, thisEndIsComposite);
	}

	public static ScopeFlagUpdater build(String activeScopeUUID, MDFObject mdfObject, Object otherObject, boolean isComposite, boolean thisEndIsComposite) {
		return new ScopeFlagUpdater(activeScopeUUID, mdfObject, otherObject, isComposite, thisEndIsComposite);
	}
}
