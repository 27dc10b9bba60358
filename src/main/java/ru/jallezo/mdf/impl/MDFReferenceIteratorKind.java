package ru.jallezo.mdf.impl;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Welche Referenzen eines Objekts ein Referenz-Iterator liefert. Jede Art deckt eine oder mehrere
 * {@link DisjunctReferenceKind}s ab; diese teilen die Relationen eines Objekts ueberschneidungsfrei
 * auf.
 */
public enum MDFReferenceIteratorKind {
	/** Every relation. */
	ALL(EnumSet.allOf(DisjunctReferenceKind.class)),
	/** Relations to the composite children. */
	COMPOSITE_CHILDREN(EnumSet.of(DisjunctReferenceKind.COMPOSITE_CHILDREN)),
	/** The relation to the composite parent. */
	COMPOSITE_PARENT(EnumSet.of(DisjunctReferenceKind.COMPOSITE_PARENT)),
	/** Relations to the types of this object. */
	TYPE_OF(EnumSet.of(DisjunctReferenceKind.TYPE_OF)),
	/** Relations to the instances of this object. */
	INSTANCE_OF(EnumSet.of(DisjunctReferenceKind.INSTANCE_OF)),
	/** Relations without a composite end (including type-of and instance-of relations). */
	ALL_ASSOCIATIONS(EnumSet.of(DisjunctReferenceKind.TYPE_OF, DisjunctReferenceKind.INSTANCE_OF,
			DisjunctReferenceKind.ASSOCIATION)),
	/** Relations marked for structure synchronization (of any group). */
	STRUCTURE_SYNC(EnumSet.allOf(DisjunctReferenceKind.class));

	/**
	 * Disjoint groups of relations: every relation of an object falls into exactly one group.
	 */
	public enum DisjunctReferenceKind {
		COMPOSITE_CHILDREN,
		COMPOSITE_PARENT,
		TYPE_OF,
		INSTANCE_OF,
		/** A relation without composite end that is neither type-of nor instance-of. */
		ASSOCIATION;

		/** The group of the relation. */
		public static DisjunctReferenceKind of(MDFRelationInfo relationInfo) {
			// The order of the checks decides the group. Composite beats type-of, and the source
			// end beats the target end, so a relation with several flags still lands in exactly
			// one group.
			if (relationInfo.isToSourceIsComposite()) {
				return COMPOSITE_CHILDREN;
			}
			if (relationInfo.isToTargetIsComposite()) {
				return COMPOSITE_PARENT;
			}
			if (relationInfo.isToTargetIsTypeOf()) {
				return TYPE_OF;
			}
			if (relationInfo.isToSourceIsTypeOf()) {
				return INSTANCE_OF;
			}
			return ASSOCIATION;
		}
	}

	/**
	 * These shared sets are ordinary mutable EnumSets. Every user sees the same instance, so
	 * changing one changes it for all callers.
	 */
	public static final EnumSet<MDFReferenceIteratorKind> ALL_ENUM_SET = EnumSet.of(ALL);
	public static final EnumSet<MDFReferenceIteratorKind> COMPOSITE_CHILDREN_ENUM_SET = EnumSet.of(COMPOSITE_CHILDREN);
	public static final EnumSet<MDFReferenceIteratorKind> INSTANCEOF_ENUM_SET = EnumSet.of(INSTANCE_OF);
	/** The references that decide whether an object touches the active scope. */
	public static final EnumSet<MDFReferenceIteratorKind> SCOPE_REFERENCES_ENUM_SET = EnumSet.of(COMPOSITE_PARENT, ALL_ASSOCIATIONS);

	private final Set<DisjunctReferenceKind> _disjunctKinds;

	MDFReferenceIteratorKind(Set<DisjunctReferenceKind> disjunctKinds) {
		// Only the view is unmodifiable. The EnumSet passed in stays the backing set.
		_disjunctKinds = Collections.unmodifiableSet(disjunctKinds);
	}

	/** The groups of relations this kind may deliver. */
	public Set<DisjunctReferenceKind> getDisjunctKinds() {
		return _disjunctKinds;
	}
}
