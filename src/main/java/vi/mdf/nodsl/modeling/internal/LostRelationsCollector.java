package vi.mdf.nodsl.modeling.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Collects the relations to objects outside that get lost when a synchronization deletes objects
 * (while the outermost package runs with collecting of lost external relations).
 */
public class LostRelationsCollector
{
	/** A relation of a deleted object, and the synchronization that deleted it. */
	public static final class LostRelation
	{
		private final MDFObjectWrapper _source;

		private final MDFObject _target;

		private final MDFRelationInfo _relationInfo;

		private final MDFObject _artifactToSync;

		private final MDFObject _otherArtifact;

		/**
		 * Package-private, so code outside this package gets records only through addLostRelation.
		 */
		LostRelation(MDFObjectWrapper source, MDFObject target, MDFRelationInfo relationInfo, MDFObject artifactToSync,
				MDFObject otherArtifact)
		{
			_source = source;
			_target = target;
			_relationInfo = relationInfo;
			_artifactToSync = artifactToSync;
			_otherArtifact = otherArtifact;
		}

		/** The deleted object that held the relation. */
		public MDFObjectWrapper getSource()
		{
			return _source;
		}

		/**
		 * The object outside the deleted objects that the source pointed to.
		 */
		public MDFObject getTarget()
		{
			return _target;
		}

		/**
		 * The relation from source to target that is lost.
		 */
		public MDFRelationInfo getRelationInfo()
		{
			return _relationInfo;
		}

		/** The artifact whose synchronization deleted the source. */
		public MDFObject getArtifactToSync()
		{
			return _artifactToSync;
		}

		/** The artifact the synchronization came from. */
		public MDFObject getOtherArtifact()
		{
			return _otherArtifact;
		}
	}

	/**
	 * Records are never merged: the same relation recorded twice appears twice.
	 */
	private final List<LostRelation> _lostRelations = new ArrayList<>();

	/** Records that the relation from source (about to be deleted) to target is lost. */
	public void addLostRelation(MDFObjectWrapper source, MDFObject target, MDFRelationInfo relationInfo, MDFObject artifactToSync,
			MDFObject otherArtifact)
	{
		_lostRelations.add(new LostRelation(source, target, relationInfo, artifactToSync, otherArtifact));
	}

	/** The relations recorded so far, in the order recorded. */
	public List<LostRelation> getLostRelations()
	{
		// A read-only view, not a copy: later additions show through, but callers cannot change
		// the list.
		return Collections.unmodifiableList(_lostRelations);
	}
}
