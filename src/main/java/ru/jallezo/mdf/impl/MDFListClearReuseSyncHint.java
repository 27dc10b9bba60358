package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.sync.MDFReuseSyncHint;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Sync rule for removing a relator, where the <code>clear()</code> method has
 * been called on the corresponding list side. While syncing this removal, we
 * must keep relations to artifacts, which are newly created in the current list
 * side.
 */
class MDFListClearReuseSyncHint implements MDFReuseSyncHint {

	private final MDFListImpl _mdfList;

	public MDFListClearReuseSyncHint(MDFListImpl mdfList) {
		this._mdfList = mdfList;
	}

	@Override
	public MDFObject getSource() {
		return _mdfList._owner;
	}

	@Override
	public boolean syncRemovalOfRelation(
			MDFRelationChange<?> triggeringRelationChange,
			MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync,
			MDFObject targetArtifactToSync) {
		// Only removals in this list's own role are checked; removals in other relations always
		// sync.
		if (Objects.equals(_mdfList.getRoleName(), relationInfo.getName())
				&& _mdfList.containedInUnmanagedList(targetArtifactToSync)) {
			// keep relations to newly created artifacts,
			// although the list was cleared; those artifacts
			// explicitly belong to this list !
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Additions are never suppressed by this hint.
	 */
	@Override
	public boolean syncAddRelation(MDFRelationChange<?> relationChange,
			MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync,
			MDFObject targetArtifactToSync) {
		return true;
	}

}
