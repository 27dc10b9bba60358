package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

/**
 * Internal reference which may hold a MDFRamcProxy as a target.
 * 
 */
@ReferencedByCodeGenerator(since = "10.5.0")
public class MDFInternalReferenceImpl extends MDFInternalReference {

	@ReferencedByCodeGenerator(since = "10.5.0")
	public MDFInternalReferenceImpl(MDFObject source, Object target,
			MDFRelationInfo relationInfo) {
		// A MDFListImpl target is unwrapped so the reference always stores the raw internal list.
		super(source, extractInternalList(target), relationInfo);
	}

	/**
	 * If the target object is a MDFListImpl, then this method returns the
	 * internal list.
	 */
	private static Object extractInternalList(Object target) {
		if (target instanceof MDFListImpl) {
			return ((MDFListImpl) target).internalGetList();
		} else {
			return target;
		}
	}

	/**
	 * A MDFRamcProxy target is resolved through the source on first access and replaced by the
	 * list, so later calls skip the resolution.
	 */
	public Object getTarget() {
		if (_target instanceof MDFRamcProxy) {
			// Assumes the source is a MDFObjectImpl and the resolved value a MDFListImpl;
			// otherwise a ClassCastException is thrown.
			MDFObjectImpl source = (MDFObjectImpl) getSource();
			MDFListImpl list = (MDFListImpl) source
					.resolveRamcProxy(getRelationInfo().getRelationId());
			_target = list.internalGetList();
		}
		return _target;
	}
}
