/*
 * Links a source object along one relation to a target that may be a single object, a collection
 * or an unresolved MDFRamcProxy. getTarget replaces a proxy on first access by asking the source
 * to resolve the relation id, and keeps the result in _target. asCollection and iterator present
 * any target shape as a read-only collection. getEstimatedSize reads _target as it is, without
 * resolving.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.collections.IEstimatedSize;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

@ReferencedByCodeGenerator(since="10.5.0")
public class MDFReferenceImpl implements MDFReference {

	private final MDFObject _source;
	/**
	 * May hold an MDFRamcProxy until getTarget first resolves it.
	 */
	protected Object _target;
	private final MDFRelationInfo _relationInfo;

	@ReferencedByCodeGenerator(since="10.5.0")
	public MDFReferenceImpl(final MDFObject source, final Object target, final MDFRelationInfo relInfo) {
		this._source = source;
		this._target = target;
		this._relationInfo = relInfo;
	}

	@Override
	public Object getTarget() {
		if (this._target instanceof MDFRamcProxy) {
			// Requires the source to be an MDFObjectImpl. Later calls return the stored result
			// without resolving again.
			this._target = ((MDFObjectImpl) this.getSource()).resolveRamcProxy(this.getRelationInfo().getRelationId());
		}
		return this._target;
	}

	public MDFObject getSource() {
		return this._source;
	}

	@Override
	public String getRoleName() {
		return this._relationInfo.getName();
	}

	@Override
	public String getOppositeRoleName() {
		return this._relationInfo.getOppositeRoleName();
	}

	public String getRoleNameFullyQualified() {
		return this._relationInfo.getQualifiedName();
	}

	@Deprecated
	public String getOppositeRoleNameFullyQualified() {
		return this._relationInfo.getOppositeQualifiedRoleName();
	}

	@Override
	public Iterator<MDFObject> iterator() {
		return this.asCollection().iterator();
	}

	/**
	 * A single object gives a one-element set, and a collection gives a read-only view of it. Null
	 * or any other value gives an empty set.
	 */
	public Collection<MDFObject> asCollection() {
		final Object target = this.getTarget();
		if (target instanceof MDFObject) {
			return Collections.singleton((MDFObject) target);
		} else if (target instanceof Collection) {
			return Collections.unmodifiableCollection((Collection) target);
		} else {
			return Collections.emptySet();
		}
	}

	@Override
	public MDFRelationInfo getRelationInfo() {
		return this._relationInfo;
	}

	@Override
	public int getEstimatedSize() {
		// A proxy counts its ids, so a to-many proxy over three ids gives 3. A collection gives
		// its size, any other object gives 1, and null gives 0.
		if (this._target instanceof IEstimatedSize) {
			return ((IEstimatedSize) this._target).getEstimatedSize();
		}
		if (this._target instanceof Collection) {
			return ((Collection) this._target).size();
		}
		if (this._target != null) {
			return 1;
		}
		return 0;
	}

}
