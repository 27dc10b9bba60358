/*
 * Collects the model objects affected by change events inside the subtree rooted at a given
 * object, acting as a visitor over relation, attribute and delete changes. The handlers share one
 * set: relation and attribute changes add objects, and deletes remove their source.
 * collectChangedArtifacts returns the accumulated set and starts an empty one, so each batch is
 * handed out once.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;

import ru.jallezo.mdf.ext.MDFObject;

import vellavex.core.mm.container.ModelChangeVisitor;

/**
 * Detects model changes
 *
 */
public class ModelChangeDetector extends ModelChangeVisitor<Object>
{
	/**
	 * A set, so an object changed several times between collections is reported only once.
	 */
	private Collection<MDFObject> _changedArtifacts = new HashSet<MDFObject>();
	private MDFObject _modelRoot;

	/**
	 * Creates a new {@link ModelChangeDetector} that watches changes in the subtree that starts at {@code modelRoot}
	 * and its descendants
	 * @param modelRoot
	 */
	public ModelChangeDetector(MDFObject modelRoot)
	{
		_modelRoot = modelRoot;
	}
	
	public Collection<MDFObject> collectChangedArtifacts()
	{
		try {
			// The finally block runs after the return value is captured, so the caller keeps the
			// old set and later changes go into a fresh one.
			return _changedArtifacts;
		} finally {
			_changedArtifacts = new HashSet<MDFObject>();
		}
	}
	
	public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> mdfRelationChange)
	{
		if(doHandle(mdfRelationChange)){
			// When a link is removed there is no new opposite, so the old opposite is used to mark
			// the object that lost the link.
			MDFObject opposite = mdfRelationChange._newOpposite;
			if(opposite == null){
				opposite = mdfRelationChange._oldOpposite;
			}
			if (belongsToModel(mdfRelationChange._source)){
				markToSynchronize(mdfRelationChange._source);
			}
			if(belongsToModel(opposite)){
				markToSynchronize(opposite);
			}
		}
	}	
	
	public void handleDelete(Object triggeringContainer, MDFDeleteChange<Object> mdfDeleteChange)
	{
		// Deleted objects must not be synchronized later; removing an object that was never added
		// does nothing.
		_changedArtifacts.remove(mdfDeleteChange._source);
	}

	public void handleAttributeChange(Object triggeringContainer, MDFAttributeChange<Object> mdfAttributeChange)
	{
		if (doHandle(mdfAttributeChange)){
			if(belongsToModel(mdfAttributeChange._source)){
				_changedArtifacts.add(mdfAttributeChange._source);
			}
			// A UUID or XMIID change also marks the immediate composite, because its reference to
			// the child changes too.
			if("UUID".equals(mdfAttributeChange._attributeName) || "XMIID".equals(mdfAttributeChange._attributeName))
			{
				MDFObject parent = mdfAttributeChange._source.refImmediateComposite();
				if(parent != null){
					_changedArtifacts.add(parent);
				}
			}
		}
	}
	
	private void markToSynchronize(MDFObject artifact)
	{
		_changedArtifacts.add(artifact);
	}

	/**
	 * Hook that accepts every change; subclasses can override it to filter events.
	 */
	protected boolean doHandle(AbstractMDFModelChange<Object> modelChange)
	{
		return true;
	}

	protected boolean belongsToModel(MDFObject mdfObject) {
		// The root itself counts as part of the model, not only its descendants.
		return MDFObjectUtil.isParent(_modelRoot, mdfObject) || mdfObject == _modelRoot;
	}
	
}
