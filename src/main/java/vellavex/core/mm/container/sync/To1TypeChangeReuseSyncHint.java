/*
 * Holds one instance and the new type it is being switched to, and answers whether a relation
 * change should be synced. For type-of relations, syncing is skipped when MDFObjectUtil.isReuse
 * relates the artifact being synced to the new type. All other relations are always synced.
 */
package vellavex.core.mm.container.sync;

import vellavex.core.mm.container.MDFRelationChange;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class To1TypeChangeReuseSyncHint implements MDFReuseSyncHint {
	private final MDFObject _newType;
	private final MDFObject _instance;
	
	public To1TypeChangeReuseSyncHint(MDFObject instance, MDFObject newType) {
		_instance = instance;
		_newType = newType;
	}
	
	public MDFObject getNewType() {
		return _newType;
	}
	
	@Override
	public MDFObject getSource() {
		return _instance;
	}

	@Override
	public boolean syncRemovalOfRelation(MDFRelationChange<?> triggeringRelationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync) {
		// Which artifact is tested depends on the side the type-of relation points to. A null
		// artifact always syncs.
		if (relationInfo.isToSourceIsTypeOf()) {
			return sourceArtifactToSync == null || !MDFObjectUtil.isReuse(sourceArtifactToSync, _newType);
		} else if (relationInfo.isToTargetIsTypeOf()) {
			return targetArtifactToSync == null || !MDFObjectUtil.isReuse(targetArtifactToSync, _newType);
		}
		// Relations that are not type-of relations are never filtered by this hint.
		return true;
	}

	@Override
	public boolean syncAddRelation(MDFRelationChange<?> relationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync) {
		// Uses the same rule as removals, so adding and removing a relation are decided alike.
		if (relationInfo.isToSourceIsTypeOf()) {
			return sourceArtifactToSync == null || !MDFObjectUtil.isReuse(sourceArtifactToSync, _newType);
		} else if (relationInfo.isToTargetIsTypeOf()) {
			return targetArtifactToSync == null || !MDFObjectUtil.isReuse(targetArtifactToSync, _newType);
		}
		return true;
	}
}
