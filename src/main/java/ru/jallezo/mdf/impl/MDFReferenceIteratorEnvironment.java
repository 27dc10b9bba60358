/*
 * Decides which relations a reference iterator visits, built by create from a set of iterator
 * kinds. create collects the union of every kind's disjunct kinds and sets one flag per kind, and
 * ALL sets every flag. acceptRelation checks those flags against a relation's properties.
 * getDisjunctReferenceKinds exposes the union. Empty relations stay excluded unless
 * setIncludeEmptyRelations(true) is called.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.EnumSet;

import ru.jallezo.mdf.impl.MDFReferenceIteratorKind.DisjunctReferenceKind;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

@ReferencedByCodeGenerator(since="?")
public class MDFReferenceIteratorEnvironment {

	/**
	 * False unless setIncludeEmptyRelations changes it.
	 */
	private boolean _includeEmptyRelations = false;

	/**
	 * Flags set by create and read by acceptRelation.
	 */
	boolean _handleAll;
	boolean _handleCompositeChildren;
	boolean _handleCompositeParent;
	boolean _handleTypeOf;
	boolean _handleInstanceOf;
	boolean _handleAllAssociations;
	boolean _handleStructureSync;
	private Collection<DisjunctReferenceKind> _disjunctReferenceKinds;

	static MDFReferenceIteratorEnvironment create(final EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds) {
		final MDFReferenceIteratorEnvironment referenceIteratorEnvironment = new MDFReferenceIteratorEnvironment();
		
		// Starts empty, so an empty input set gives no disjunct kinds. All flags are then false,
		// and acceptRelation rejects every relation.
		referenceIteratorEnvironment._disjunctReferenceKinds = EnumSet.noneOf(DisjunctReferenceKind.class);
		for (MDFReferenceIteratorKind referenceKind : referenceIteratorKinds) {
			referenceIteratorEnvironment._disjunctReferenceKinds.addAll(referenceKind.getDisjunctKinds());
		}

		referenceIteratorEnvironment._handleAll = referenceIteratorKinds.contains(MDFReferenceIteratorKind.ALL);
		// ALL makes every other kind redundant, so every flag is set regardless of what else the
		// set holds.
		if (referenceIteratorEnvironment._handleAll) {
			referenceIteratorEnvironment._handleCompositeChildren = true;
			referenceIteratorEnvironment._handleCompositeParent = true;
			referenceIteratorEnvironment._handleTypeOf = true;
			referenceIteratorEnvironment._handleInstanceOf = true;
			referenceIteratorEnvironment._handleAllAssociations = true;
			referenceIteratorEnvironment._handleStructureSync = true;
		} else {
			referenceIteratorEnvironment._handleCompositeChildren = referenceIteratorKinds.contains(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
			referenceIteratorEnvironment._handleCompositeParent = referenceIteratorKinds.contains(MDFReferenceIteratorKind.COMPOSITE_PARENT);
			referenceIteratorEnvironment._handleTypeOf = referenceIteratorKinds.contains(MDFReferenceIteratorKind.TYPE_OF);
			referenceIteratorEnvironment._handleInstanceOf = referenceIteratorKinds.contains(MDFReferenceIteratorKind.INSTANCE_OF);
			referenceIteratorEnvironment._handleAllAssociations = referenceIteratorKinds.contains(MDFReferenceIteratorKind.ALL_ASSOCIATIONS);
			referenceIteratorEnvironment._handleStructureSync = referenceIteratorKinds.contains(MDFReferenceIteratorKind.STRUCTURE_SYNC);
		}
		
		return referenceIteratorEnvironment;
	}

	public void setIncludeEmptyRelations(final boolean includeEmptyRelations) {
		this._includeEmptyRelations = includeEmptyRelations;
	}

	@ReferencedByCodeGenerator(since="?")
	public boolean isIncludeEmptyRelations() {
		return this._includeEmptyRelations;
	}

	@ReferencedByCodeGenerator(since="10.0.7")
	public Collection<DisjunctReferenceKind> getDisjunctReferenceKinds() {
		// Returns the stored set itself, so changes made by the caller affect this environment.
		return this._disjunctReferenceKinds;
	}

	@ReferencedByCodeGenerator(since="?", deprecatedSince="10.0.7")
	public boolean acceptRelation(final MDFRelationInfo relationInfo) {
		// Returns true as soon as any enabled flag matches the relation. COMPOSITE_CHILDREN
		// matches isToSourceIsComposite and COMPOSITE_PARENT matches isToTargetIsComposite.
		// TYPE_OF matches isToTargetIsTypeOf and INSTANCE_OF matches isToSourceIsTypeOf.
		if (this._handleAll) {
			return true;
		}
		if (this._handleCompositeChildren && relationInfo.isToSourceIsComposite()) {
			return true;
		}
		if (this._handleCompositeParent && relationInfo.isToTargetIsComposite()) {
			return true;
		}
		if (this._handleTypeOf && relationInfo.isToTargetIsTypeOf()){
			return true;
		}
		if (this._handleInstanceOf && relationInfo.isToSourceIsTypeOf()){
			return true;
		}
		// Accepts relations that are composite at neither end. With only COMPOSITE_CHILDREN and
		// ALL_ASSOCIATIONS enabled, a relation composite toward the target is rejected.
		if (this._handleAllAssociations && !relationInfo.isToSourceIsComposite() && !relationInfo.isToTargetIsComposite()) {
			return true;
		}
		if (this._handleStructureSync && relationInfo.isStructureSyncRelation()) {
			return true;
		}
		return false;
	}

}
