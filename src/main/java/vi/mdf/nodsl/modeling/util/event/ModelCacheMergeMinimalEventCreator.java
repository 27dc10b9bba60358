package vi.mdf.nodsl.modeling.util.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

/**
 * Listener of a model cache stream that is merged into a model already loaded: it records the
 * artifacts created by the merge and, after the merge, sends the smallest set of events: one
 * "item added" for each new subtree, at the parent that already stood in the model.
 */
public class ModelCacheMergeMinimalEventCreator implements IReadModelListener
{
	private final MDFOutermostPackageImpl _outermost;

	/**
	 * Kept in creation order, duplicates included; postMerge drops them.
	 */
	private final List<MDFObject> _createdArtifacts = new ArrayList<>();

	public ModelCacheMergeMinimalEventCreator(MDFOutermostPackageImpl outermost)
	{
		_outermost = outermost;
	}

	@Override
	public void artifactCreated(MDFObject mdfObject)
	{
		_createdArtifacts.add(mdfObject);
	}

	@Override
	public void relationCreated(MDFRelationInfo relationInfo, String sourceXmiId, String targetXmiId, int position, boolean isProxy)
	{
		// relations inside the merged subtrees come with the "item added" of their subtree
	}

	@Override
	public Collection<MDFObject> getCreatedArtifacts()
	{
		// A read-only view of the live list, so artifacts recorded later still show through it.
		return Collections.unmodifiableList(_createdArtifacts);
	}

	@Override
	public void postMerge()
	{
		// With events disabled, a merge sends no event at all.
		if (_outermost.getEventPolicy() == ru.jallezo.mdf.ext.MDFOutermostPackage.EVENT_POLICY.DISABLED)
		{
			return;
		}
		// The set gives fast lookups; its insertion order keeps the events in creation order, one
		// per artifact.
		Set<MDFObject> created = new LinkedHashSet<>(_createdArtifacts);
		for (MDFObject artifact : created)
		{
			MDFObject parent = artifact.refImmediateComposite();
			// An artifact whose parent was also created lies inside a new subtree and comes with
			// its parent's event; a null parent fails instanceof, so it gets none.
			if (parent instanceof MDFObjectImpl && !created.contains(parent))
			{
				((MDFObjectImpl) parent).fireItemAdd(artifact.mdfGetImmediateCompositeAttribute(), artifact);
			}
		}
	}
}
