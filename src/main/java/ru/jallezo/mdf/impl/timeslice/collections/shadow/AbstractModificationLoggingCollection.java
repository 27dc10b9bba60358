/*
 * Logs adds and removes that changed the wrapped collection, and every clear, after the superclass
 * has applied them to the wrapped collection. replayModifications later applies that log, in
 * recorded order, to another collection of the same type.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractModificationLoggingCollection<C extends Collection<E>, E> 
extends AbstractTimesliceCollectionPair<C, E> implements Collection<E>, IModificationLoggingCollection<C, E> {
	
	
	
	public AbstractModificationLoggingCollection(C wrappedCollection, C original) {
		super(wrappedCollection,original);
	}

	/**
	 * Entries are kept in call order and replay depends on it: ADD x, CLEAR, ADD y leaves only y
	 * in the target.
	 */
	protected final List<CollectionModification<E>> _listModifications = new ArrayList<CollectionModification<E>>();

	@Override
	public boolean add(E e) {
		boolean add=super.add(e);
		if(add){
			_listModifications.add(new CollectionModification<E>(e, IModificationLoggingCollection.ModificationType.ADD));
		}
		return add;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		boolean remove=super.remove(o);
		if(remove){
			_listModifications.add(new CollectionModification<E>((E) o, IModificationLoggingCollection.ModificationType.REMOVE));
		}
		return remove;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean add=super.addAll(c);
		// Once the call changed anything, every element of c is logged as ADD, even ones already
		// present: a set holding a, given addAll of a and b, logs both.
		if(add){
			for(E element : c){
				_listModifications.add(new CollectionModification<E>(element, IModificationLoggingCollection.ModificationType.ADD));
			}
		}
		return add;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeAll(Collection<?> c) {
		boolean remove=super.removeAll(c);
		// Likewise, every element of c is logged as REMOVE once any removal happened, including
		// elements that were absent.
		if(remove){
			for(Object element : c){
				_listModifications.add(new CollectionModification<E>((E) element, IModificationLoggingCollection.ModificationType.REMOVE));
			}
		}
		return remove;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return false;
	}

	@Override
	public void clear() {
		super.clear();
		// A clear is logged with a null object; replay clears the target.
		_listModifications.add(new CollectionModification<E>(null, IModificationLoggingCollection.ModificationType.CLEAR));
	}

	@Override
	public void replayModifications(C targetCollection) {
		for(CollectionModification<E> modification : _listModifications){
			switch(modification.getType()){
			case ADD:
				targetCollection.add(modification.getObject());
				break;
			case REMOVE:
				targetCollection.remove(modification.getObject());
				break;
			case CLEAR:
				targetCollection.clear();
				break;
			default:
				break;
			}			
		}
	}
}
