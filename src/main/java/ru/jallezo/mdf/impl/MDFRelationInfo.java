package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFTag;
import vellavex.mdf.IMDFRelationInfo;

/**
 * Metadaten einer Relation aus Sicht eines Assoziationsendes: Rollenname, Rolle der Gegenseite,
 * Eigenschaften beider Enden (als Flags) und die Tags beider Assoziationsenden.
 * <p>
 * Die Flags liegen paarweise: das Bit fuer das Ende zur Quelle ist gerade, das fuer das Ende zum
 * Ziel das naechsthoehere; so entsteht die Gegenrichtung durch Vertauschen der Paare.
 */
public class MDFRelationInfo extends MDFFeatureInfo implements IMDFRelationInfo {

	/**
	 * A new paired flag must take the next free even/odd pair below bit 20, or it is not swapped
	 * for the opposite direction.
	 */
	public static final int TO_SOURCE_IS_COMPOSITE = 1 << 0;
	public static final int TO_TARGET_IS_COMPOSITE = 1 << 1;
	public static final int TO_SOURCE_IS_TYPE_OF = 1 << 2;
	public static final int TO_TARGET_IS_TYPE_OF = 1 << 3;
	public static final int TO_SOURCE_MULTIPLE = 1 << 4;
	public static final int TO_TARGET_MULTIPLE = 1 << 5;
	public static final int TO_SOURCE_IS_ORDERED = 1 << 6;
	public static final int TO_TARGET_IS_ORDERED = 1 << 7;
	public static final int TO_SOURCE_ORDER_RELEVANT = 1 << 8;
	public static final int TO_TARGET_ORDER_RELEVANT = 1 << 9;
	public static final int TO_SOURCE_COMPLEX_TYPE = 1 << 10;
	public static final int TO_TARGET_COMPLEX_TYPE = 1 << 11;
	public static final int TO_SOURCE_HAS_UPPER_BOUND = 1 << 12;
	public static final int TO_TARGET_HAS_UPPER_BOUND = 1 << 13;
	public static final int TO_SOURCE_IGNORE_LOCK_FOR_REMOVE = 1 << 14;
	public static final int TO_TARGET_IGNORE_LOCK_FOR_REMOVE = 1 << 15;
	public static final int TO_SOURCE_REQUIRES_SHARED_LOCK = 1 << 16;
	public static final int TO_TARGET_REQUIRES_SHARED_LOCK = 1 << 17;
	public static final int TO_SOURCE_IS_FORCE_COPY_CONTEXT = 1 << 18;
	public static final int TO_TARGET_IS_FORCE_COPY_CONTEXT = 1 << 19;
	/** Flags that belong to the relation as a whole (not swapped for the opposite direction). */
	public static final int STRUCTURE_SYNC_RELATION = 1 << 24;
	public static final int RU_AGGREGATION = 1 << 25;
	public static final int NON_FINALIZABLE_SERVER_MANAGED = 1 << 26;
	public static final int IGNORE_ON_CLIENT_COMMIT = 1 << 27;

	/**
	 * Bits 0 to 19 (0xFFFFF) are the paired flags and are swapped for the opposite direction. Bits
	 * 20 and up are copied unchanged.
	 */
	private static final int PAIRED_FLAGS = (1 << 20) - 1;
	/**
	 * 0x55555 sets every even bit from 0 to 18, which is the to-source bit of each pair.
	 */
	private static final int SOURCE_BITS = 0x55555 & PAIRED_FLAGS;

	private final String _oppositeRoleName;
	private final int _flags;
	private final Class<?> _featureType;
	private final Class<?> _declaringClass;
	private final String _qualifiedName;
	private final Set<MDFTag> _associationEndTags;
	private final Set<MDFTag> _oppositeAssociationEndTags;
	private volatile MDFRelationInfo _oppositeRelationInfo;

	/**
	 * @param name                       role name of the feature
	 * @param oppositeRoleName           role name at the other end
	 * @param flags                      the flags of this class
	 * @param featureType                type at the other end (the type of the values)
	 * @param declaringClass             type at this end (that holds the feature)
	 * @param qualifiedName              qualified name of the association end
	 * @param associationEndTags         tags of this association end
	 * @param oppositeAssociationEndTags tags of the other association end
	 */
	public MDFRelationInfo(String name, String oppositeRoleName, int flags, Class<?> featureType,
			Class<?> declaringClass, String qualifiedName, Collection<MDFTag> associationEndTags,
			Collection<MDFTag> oppositeAssociationEndTags) {
		super(name, null);
		_oppositeRoleName = oppositeRoleName;
		_flags = flags;
		_featureType = featureType;
		_declaringClass = declaringClass;
		_qualifiedName = qualifiedName;
		_associationEndTags = copy(associationEndTags);
		_oppositeAssociationEndTags = copy(oppositeAssociationEndTags);
	}

	/** A relation known only by its role names. */
	public MDFRelationInfo(short flags, String name, String oppositeRoleName) {
		this(name, oppositeRoleName, flags, null, null, null, null, null);
	}

	private static Set<MDFTag> copy(Collection<MDFTag> tags) {
		// Null and empty both give the shared empty set. Otherwise the result is an unmodifiable
		// EnumSet copy, so later changes to the argument do not show through.
		return tags == null || tags.isEmpty() ? Collections.emptySet()
				: Collections.unmodifiableSet(EnumSet.copyOf(tags));
	}

	/**
	 * Id of the relation, used in the id-based callbacks and in serialization; by default taken
	 * from the qualified name (or the name); -1 for an end known by neither (an opposite end whose
	 * role name was not given).
	 */
	public int getRelationId() {
		String key = _qualifiedName != null ? _qualifiedName : getName();
		// Distinct names can share an id. For a hash of Integer.MIN_VALUE, Math.abs returns that
		// same negative value.
		return key == null ? -1 : Math.abs(key.hashCode());
	}

	public String getOppositeRoleName() {
		return _oppositeRoleName;
	}

	public String getQualifiedName() {
		return _qualifiedName;
	}

	/** Qualified name of the opposite association end. */
	public String getOppositeQualifiedRoleName() {
		// Derives the opposite if needed. The result is null when the opposite was derived from an
		// info with no qualified name or no opposite role name.
		return getOppositeRelationInfo().getQualifiedName();
	}

	@Override
	public Class<?> getFeatureType() {
		return _featureType;
	}

	public Class<?> getDeclaringClass() {
		return _declaringClass;
	}

	public Set<MDFTag> getAssociationEndTags() {
		return _associationEndTags;
	}

	public int getFlags() {
		return _flags;
	}

	/**
	 * Replaces any derived opposite. The back link on the given info is not set here.
	 */
	public void setOppositeRelationInfo(MDFRelationInfo oppositeRelationInfo) {
		_oppositeRelationInfo = oppositeRelationInfo;
	}

	/**
	 * The same relation seen from the other end. If none was set, it is derived from this one
	 * (names, types, tags and the paired flags swapped).
	 */
	public MDFRelationInfo getOppositeRelationInfo() {
		// The volatile field is read once into a local. Two threads racing here can each build and
		// return a different instance, and the last store wins.
		MDFRelationInfo opposite = _oppositeRelationInfo;
		if (opposite == null) {
			// Each pair is swapped and the unpaired bits are kept. For example,
			// TO_SOURCE_IS_COMPOSITE | STRUCTURE_SYNC_RELATION (0x1000001) becomes
			// TO_TARGET_IS_COMPOSITE | STRUCTURE_SYNC_RELATION (0x1000002), and a pair with both
			// bits set stays as it is.
			int swapped = ((_flags & SOURCE_BITS) << 1) | ((_flags >>> 1) & SOURCE_BITS) | (_flags & ~PAIRED_FLAGS);
			// The last segment is replaced: "a.B.role" with opposite role "other" gives
			// "a.B.other". A name without a dot gives just the opposite role name.
			String qualifiedName = _qualifiedName == null || _oppositeRoleName == null ? null
					: _qualifiedName.substring(0, _qualifiedName.lastIndexOf('.') + 1) + _oppositeRoleName;
			// Role names, feature type and declaring class, and the two tag sets all change
			// places.
			opposite = new MDFRelationInfo(_oppositeRoleName, getName(), swapped, _declaringClass, _featureType,
					qualifiedName, _oppositeAssociationEndTags, _associationEndTags);
			// The back link is set before the opposite is stored, so
			// opposite.getOppositeRelationInfo() returns this instead of deriving a third
			// instance.
			opposite._oppositeRelationInfo = this;
			_oppositeRelationInfo = opposite;
		}
		return opposite;
	}

	private boolean is(int flag) {
		return (_flags & flag) != 0;
	}

	@Override
	public boolean isToSourceIsComposite() {
		return is(TO_SOURCE_IS_COMPOSITE);
	}

	@Override
	public boolean isToTargetIsComposite() {
		return is(TO_TARGET_IS_COMPOSITE);
	}

	@Override
	public boolean isToSourceIsTypeOf() {
		return is(TO_SOURCE_IS_TYPE_OF);
	}

	@Override
	public boolean isToTargetIsTypeOf() {
		return is(TO_TARGET_IS_TYPE_OF);
	}

	@Override
	public boolean isToSourceMultiple() {
		return is(TO_SOURCE_MULTIPLE);
	}

	@Override
	public boolean isToTargetMultiple() {
		return is(TO_TARGET_MULTIPLE);
	}

	@Override
	public boolean isToSourceIsOrdered() {
		return is(TO_SOURCE_IS_ORDERED);
	}

	@Override
	public boolean isToTargetIsOrdered() {
		return is(TO_TARGET_IS_ORDERED);
	}

	@Override
	public boolean isToSourceOrderRelevant() {
		return is(TO_SOURCE_ORDER_RELEVANT);
	}

	@Override
	public boolean isToTargetOrderRelevant() {
		return is(TO_TARGET_ORDER_RELEVANT);
	}

	@Override
	public boolean isToSourceComplexType() {
		return is(TO_SOURCE_COMPLEX_TYPE);
	}

	@Override
	public boolean isToTargetComplexType() {
		return is(TO_TARGET_COMPLEX_TYPE);
	}

	@Override
	public boolean isToSourceHasUpperBound() {
		return is(TO_SOURCE_HAS_UPPER_BOUND);
	}

	@Override
	public boolean isToTargetHasUpperBound() {
		return is(TO_TARGET_HAS_UPPER_BOUND);
	}

	@Override
	public boolean isToSourceIgnoreLockForRemove() {
		return is(TO_SOURCE_IGNORE_LOCK_FOR_REMOVE);
	}

	@Override
	public boolean isToTargetIgnoreLockForRemove() {
		return is(TO_TARGET_IGNORE_LOCK_FOR_REMOVE);
	}

	@Override
	public boolean isToSourceRequiresSharedLock() {
		return is(TO_SOURCE_REQUIRES_SHARED_LOCK);
	}

	@Override
	public boolean isToTargetRequiresSharedLock() {
		return is(TO_TARGET_REQUIRES_SHARED_LOCK);
	}

	public boolean isToTargetIsForceCopyContext() {
		return is(TO_TARGET_IS_FORCE_COPY_CONTEXT);
	}

	public boolean isStructureSyncRelation() {
		return is(STRUCTURE_SYNC_RELATION);
	}

	public boolean isRUAggregation() {
		return is(RU_AGGREGATION);
	}

	public boolean isNonFinalizableServerManaged() {
		return is(NON_FINALIZABLE_SERVER_MANAGED);
	}

	@Override
	public boolean isIgnoreOnClientCommit() {
		return is(IGNORE_ON_CLIENT_COMMIT);
	}
}
