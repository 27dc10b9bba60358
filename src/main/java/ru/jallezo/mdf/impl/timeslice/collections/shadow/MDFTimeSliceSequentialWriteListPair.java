/*
 * Exposes the List and modification-count API and forwards those calls to whichever list is
 * currently wrapped. It can swap that list between an MDFUnmanagedCachedArrayList and the list
 * returned by its destroy method, and all later calls follow the swap.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import ru.jallezo.mdf.impl.ICachedUncachedListSwitchable;
import ru.jallezo.mdf.impl.IModificationCountProvidable;
import ru.jallezo.mdf.impl.MDFUnmanagedCachedArrayList;

/**
 * List pair for timeslice sequential write mode. All operations are delegated
 * to the wrapped list; replaying parallel modifications is not supported.
 */
public class MDFTimeSliceSequentialWriteListPair<E> extends AbstractTimesliceCollectionPair<IModificationCountProvidable<E>, E>
	implements List<E>, IModificationCountProvidable<E>, ICachedUncachedListSwitchable{

	public MDFTimeSliceSequentialWriteListPair(IModificationCountProvidable<E> wrappedCollection,
			IModificationCountProvidable<E> original) {
		super(wrappedCollection,original);
	}

	@Override
	public void replayModifications(IModificationCountProvidable<E> targetCollection) {
		throw new UnsupportedOperationException("Parallel changes on collection are not supported - this list can only be used in timeslice sequential write mode");
	}

	/**
	 * Each List method fetches the wrapped list on every call instead of holding it, so it always
	 * acts on the list set by the last switch.
	 */
	@Override
	public E set(int index, E element) {
		return getWrappedCollection().set(index, element);
	}

	@Override
	public void add(int index, E element) {
		getWrappedCollection().add(index, element);
	}

	@Override
	public E remove(int index) {
		return getWrappedCollection().remove(index);
	}

	@Override
	public E get(int index) {
		return getWrappedCollection().get(index);
	}

	@Override
	public int indexOf(Object o) {
		return getWrappedCollection().indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return getWrappedCollection().lastIndexOf(o);
	}

	@Override
	public ListIterator<E> listIterator() {
		return getWrappedCollection().listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return getWrappedCollection().listIterator(index);
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		return getWrappedCollection().subList(fromIndex, toIndex);
	}

	@Override
	public void trimToSize() {
		getWrappedCollection().trimToSize();
	}

	/**
	 * Taken from the currently wrapped list, so after a switch the count comes from the new list.
	 */
	@Override
	public int getModCount() {
		return getWrappedCollection().getModCount();
	}

	/**
	 * Cloning is refused with an MDFRuntimeException rather than copying the pair.
	 */
	@Override
	public IModificationCountProvidable<E> clone() {
		throw new MDFRuntimeException("This list should not be cloned");
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		return getWrappedCollection().addAll(index, c);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void switchToUncachedList() {
		// Acts only when the wrapped list is the cached type; any other list stays as it is. The
		// list returned by destroy becomes the new wrapped list.
		IModificationCountProvidable<E> wrappedCollection = getWrappedCollection();
		if(wrappedCollection instanceof MDFUnmanagedCachedArrayList<?>){
			setWrappedCollection(((MDFUnmanagedCachedArrayList<E>)(getWrappedCollection())).destroy());
		}
	}

	@Override
	public void switchListToCachedList() {
		IModificationCountProvidable<E> wrappedCollection = getWrappedCollection();
		// Wraps the current list with no check of its type, so the cached list is built over
		// whatever is wrapped now.
		setWrappedCollection(new MDFUnmanagedCachedArrayList<E>(wrappedCollection));
	}

	/**
	 * The flag is ignored, and the call has no effect.
	 */
	@Override
	public void checkForDuplicates(boolean enable) {
	}

}
