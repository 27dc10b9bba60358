/*
 * Chooses which collection an operation uses: the wrapped one when no time slice is active,
 * otherwise the shadow that the thread's model sequence holds for this object. The first modifying
 * call in a sequence creates a shadow from the wrapped collection and registers it, so later calls
 * on that sequence see its changes; reads before that use the wrapped collection directly.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import ru.jallezo.mdf.impl.timeslice.IModelSequence;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public abstract class AbstractTimeSliceSensitiveCollection<T_Collection>
		implements
		ITimeSliceSensitiveCollection<T_Collection> {

	private final T_Collection _collection;
	protected final IInternalMDFOutermostPackage _outermost;

	public AbstractTimeSliceSensitiveCollection(
			IInternalMDFOutermostPackage outermost, T_Collection collection) {
		_outermost = outermost;
		_collection = collection;
	}

	@SuppressWarnings("unchecked")
	protected T_Collection getShadowCollection(boolean modification){
		if(!_outermost.isTimeSliceActive()){
			return _collection;
		}
		_outermost.checkTimeSliceTransaction(modification);
		
		IModelSequence modelSequence = _outermost.getThreadAssociatedModelSequence();
		T_Collection shadowCollection = (T_Collection) modelSequence.getShadowCollection(this);
		if(shadowCollection == null){
			if(modification){
				shadowCollection = createShadowCollection(_collection);
				// The shadow is registered under this object, so the lookup above returns the same
				// shadow next time; it must implement IShadowCollection for this cast.
				modelSequence.registerModifiedCollection(this,(IShadowCollection) shadowCollection);
			}else{
				//If this is a read, the original collection is used
				shadowCollection = _collection;
			}
		}
		return shadowCollection;
	}

	protected abstract T_Collection createShadowCollection(T_Collection originalSet) ;

	public T_Collection getWrappedCollection() {
		return _collection;
	}
	
	@Override
	public String toString() {
		return _collection != null ? _collection.toString() : super.toString();
	}
}
