/*
 * Holds relation values as integer XMI ids and turns them into objects only when resolve is called
 * with the owning object and its relation info. Factory methods choose one of three variants. The
 * to-one variant returns a single element, and the to-many variant builds a restricted feature
 * list over all ids. The single-element to-many variant builds a one-element list. Each id is
 * looked up unfiltered in the owner's repository, and an MDFObjectProxy is created for ids not
 * found there. getEstimatedSize reports the id count without resolving anything.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.collections.IEstimatedSize;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

@ReferencedByCodeGenerator(since="10.5.0")
public abstract class MDFRamcProxy implements IEstimatedSize {

	private static class ToOneProxy extends MDFRamcProxy {

		private final int _xmiid;

		public ToOneProxy(final int xmiid) {
			this._xmiid = xmiid;
		}

		@Override
		public Object resolve(final MDFObjectImpl owner, final MDFRelationInfo relationInfo) {
			// Ids are kept as int but the repository is keyed by string, so 42 is looked up as
			// "42".
			Object theToObj = owner.repository.getElementByXmiIdUnfiltered(String.valueOf(this._xmiid));
			if (theToObj == null) {
				theToObj = owner.repository.createMDFObjectProxy(String.valueOf(this._xmiid));
			}
			return theToObj;
		}

		@Override
		public int getEstimatedSize() {
			return 1;
		}

	}

	private static class ToManyProxy extends MDFRamcProxy {

		private final int[] _xmiids;

		public ToManyProxy(final int[] xmiids) {
			this._xmiids = xmiids;
		}

		@Override
		public Object resolve(final MDFObjectImpl owner, final MDFRelationInfo relationInfo) {
			final MDFRestrictedFeatureListWrapper elementList;

			// Capacity is set to the id count, because every id adds exactly one element.
			IModificationCountProvidable<Object> baseList = new MDFUnmanagedArrayList<>(this._xmiids.length);

			// Lists with at least MDFListImpl.SWITCH_THRESHOLD ids are wrapped in a cached list,
			// and shorter lists stay plain.
			if (this._xmiids.length >= MDFListImpl.SWITCH_THRESHOLD) {
				baseList = new MDFUnmanagedCachedArrayList<>(baseList);
			}

			// The list belongs to the owner's reference object for the time slice, not necessarily
			// to the owner itself.
			elementList = new MDFRestrictedFeatureListWrapper(MDFObjectImpl.getReferenceObjectForTimeSlice(owner), relationInfo, baseList);

			final MDFOutermostPackageImpl outermost = owner.repository;

			// Elements are added in the stored id order, and duplicate ids give duplicate entries.
			for (int xmiid : this._xmiids) {
				addResolvedElement(outermost, elementList, xmiid);
			}

			return elementList;
		}

		@Override
		public int getEstimatedSize() {
			return this._xmiids.length;
		}

	}

	private static class ToManySingleElementProxy extends MDFRamcProxy {

		private final int _xmiid;

		public ToManySingleElementProxy(final int xmiid) {
			this._xmiid = xmiid;
		}

		@Override
		public Object resolve(final MDFObjectImpl owner, final MDFRelationInfo relationInfo) {
			final MDFRestrictedFeatureListWrapper elementList = new MDFRestrictedFeatureListWrapper(MDFObjectImpl.getReferenceObjectForTimeSlice(owner), relationInfo, new MDFUnmanagedArrayList(1));
			final MDFOutermostPackageImpl outermost = owner.repository;

			addResolvedElement(outermost, elementList, this._xmiid);

			return elementList;
		}

		@Override
		public int getEstimatedSize() {
			return 1;
		}

	}

	/**
	 * The private constructor means only the nested variants can extend this class, created
	 * through the factory methods below.
	 */
	private MDFRamcProxy() {
	}

	public static MDFRamcProxy forToOneRelation(final int xmiid) {
		return new ToOneProxy(xmiid);
	}

	public static MDFRamcProxy forToManyRelation(final int[] xmiids) {
		return new ToManyProxy(xmiids);
	}

	public static MDFRamcProxy forToManyRelationWithSingleElement(final int xmiid) {
		return new ToManySingleElementProxy(xmiid);
	}

	@ReferencedByCodeGenerator(since="10.5.0")
	public abstract Object resolve(MDFObjectImpl owner, MDFRelationInfo relationInfo);

	/**
	 * Resolves one id, creating a proxy when the repository lacks it, then marks the list's proxy
	 * flags. MDFNoReadAccessProxy is tested first, so a match on it does not also set the
	 * has-proxies flag.
	 */
	private static void addResolvedElement(final MDFOutermostPackageImpl outermost, final MDFRestrictedFeatureListWrapper elementList, final int xmiid) {
		final String xmiIdStr = String.valueOf(xmiid);
		Object instance = outermost.getElementByXmiIdUnfiltered(xmiIdStr);
		if (instance == null) {
			instance = outermost.createMDFObjectProxy(xmiIdStr);
		}

		if (instance instanceof MDFNoReadAccessProxy) {
			elementList.setInvisibleProxy(true);
		} else if (instance instanceof MDFObjectProxy) {
			elementList.setHasProxies(true);
		}
		// Elements go straight into the delegate, so the flags above must be set here rather than
		// by the wrapper.
		elementList.getDelegate().add(instance);
	}

}
