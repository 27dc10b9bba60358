/*
 * Holds one relation row: the pasted and source artefacts, a relation name, the related artefact
 * and a replaceable MDF proxy. The constructor lifts each artefact to its nearest non-hidden
 * parent, so the getters may return other objects than were passed in.
 */
package com.elredor.generalStore.utilities.mofmodel;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Represents a row of the relation editor. Each row holds two objects and the relation between them
 *
 * @see QuickFixEditorRow
 */
@Keep
@KeepPublicProtectedClassMembers
public class RelationEditorRow
	{
	private MDFObject _pastedArtefact;
	private MDFObject _sourceArtefact;
	private String _relationName;
	private MDFObject _relatedArtefact;
	private MDFObject _proxy;
	
	// Constructors
	public RelationEditorRow(MDFObject pastedArtefact, MDFObject sourceArtefact, String relationName, MDFObject relatedArtefact, MDFObject proxy)
		{
		_pastedArtefact = RelationEditorUtil.getNearestNonHiddenParent(pastedArtefact);
		_sourceArtefact = RelationEditorUtil.getNearestNonHiddenParent(sourceArtefact);
		// The name and proxy are kept exactly as passed, with no lifting.
		_relationName = relationName;
		_relatedArtefact = RelationEditorUtil.getNearestNonHiddenParent(relatedArtefact);
		_proxy = proxy;
		}
	
	// Accessors
	public synchronized MDFObject getPastedArtefact()
		{
		return _pastedArtefact;
		}
	
	public synchronized MDFObject getSourceArtefact()
		{
		return _sourceArtefact;
		}
	
	public synchronized String getRelationName()
		{
		return _relationName;
		}
	
	public synchronized MDFObject getRelatedArtefact()
		{
		return _relatedArtefact;
		}
	
	public synchronized MDFObject getProxy()
		{
		return _proxy;
		}
	
	/**
	 * Replaces the proxy only; the artefacts and relation name are fixed after construction.
	 */
	public synchronized void setProxy(MDFObject proxy)
		{
		_proxy = proxy;
		}
	}
