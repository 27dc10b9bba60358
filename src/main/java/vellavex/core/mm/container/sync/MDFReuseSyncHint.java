package vellavex.core.mm.container.sync;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vellavex.core.mm.container.MDFRelationChange;

/**
 * A hint of the outermost package how a relation change is synchronized into the reuses.
 */
public interface MDFReuseSyncHint {

	/** The artifact whose change the hint belongs to. */
	MDFObject getSource();

	/** @return whether the hint handled the removal (else the default synchronization runs) */
	boolean syncRemovalOfRelation(MDFRelationChange<?> triggeringRelationChange, MDFRelationInfo relationInfo,
			MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync);

	/** @return whether the hint handled the addition (else the default synchronization runs) */
	boolean syncAddRelation(MDFRelationChange<?> relationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync,
			MDFObject targetArtifactToSync);
}
