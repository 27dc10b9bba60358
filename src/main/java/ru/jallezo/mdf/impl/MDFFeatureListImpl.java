/*
 * Implements a java.util.List over one relation of an owner object. Most mutations run between
 * operationStarted and operationFinished, pass permission checks such as canBeElementAdded or
 * canBeElementRemoved, and report elementAdded, elementSetAt or elementRemoved. Stored entries may
 * be placeholders: MDFObjectProxy entries that reads resolve through ensureProxysLoaded,
 * MDFNoReadAccessProxy entries, and ForeignOutermostProxy entries that reads unwrap to an object
 * of another outermost package. The flags _hasProxies and _hasInvisibleProxies are set as such
 * entries arrive and rescanned after removals, so reads can skip the scan. While the outermost
 * package has an active time slice and this list is not a shadow, iteration, clear and batchRemove
 * go to a shadow list instead.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.ForeignOutermostProxyBuilder;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.exception.MDFIllegalOutOfScopeSTOParentException;
import vellavex.utilities.Pair;

import com.elredor.generalStore.model.GIllegalModelAccessArtifactNotInScopeException;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GOutOfBoundsException;
import com.elredor.generalStore.model.MDFDuplicateInSameVersionObjectException;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.vector.annotations.obfuscation.KeepPublicClassMembers;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.RefuseReason;

/**
 * Concrete subclasses must supply attachList and may override the two access-related predicates
 * below.
 */
@Deprecated
@KeepPublicClassMembers
public abstract class MDFFeatureListImpl extends MDFListImpl {
	/**
	 * Names of the three undo/redo entry methods declared further down, kept as public constants.
	 */
	public static final String METHOD_NAME_SETUNDOREDO = "setUndoRedo";
	public static final String METHOD_NAME_ADDUNDOREDO = "addUndoRedo";
	public static final String METHOD_NAME_REMOVEUNDOREDO = "removeUndoRedo";
	/**
	 * Shared immutable empty collection; its iterator is handed out when no backing delegate
	 * exists yet.
	 */
	private final static Collection<Object> _emptyList = Collections.emptyList();
	// performance related flags
	private boolean _hasProxies = false;
	/**
	 * Like _hasProxies, this flag is raised whenever a matching entry is stored. It is lowered
	 * only by clear or by a rescan that finds no such entry.
	 */
	private boolean _hasInvisibleProxies = false;
	
	public MDFFeatureListImpl(MDFObjectImpl featuredObject, MDFRelationInfo relationInfo) {
		super(featuredObject, relationInfo);
	}
	
	// "static abstract"
	protected boolean isAccessRestrictedList()
	{
		// Fixed false in this class; being protected and non-final, a subclass can answer
		// differently.
		return false;
	}
	
	// "static abstract"
	protected boolean isRightsManagementActive()
	{
		return false;
	}
	
	// do not override this method. This method only is called from undoredo
	public Object setUndoRedo(int index, Object element) {
		// Only an existing slot can be replaced. With size 3, index 3 is rejected here with
		// MDFInvalidUndoRuntimeException instead of reaching set's own bounds check.
		if (index < getSizeOfUnmanagedList()) {
			return set(index, element);
		}
		throw new MDFInvalidUndoRuntimeException(MessageFormat.format("Undo/Redo failed because of invalid index to insert. Index to insert: {0}; size of list: {1}", 
				index, getSizeOfUnmanagedList()));
	}
	
	protected abstract void attachList();
	
    @Override
    public Object set(int index, Object element)
    {
        // Materialising the delegate after the bounds check lets the raw read below rely on a
        // backing list.
        checkInBounds(index);
        ensureUnmanagedListExist();

        Object existingElementAtIndex = getFromUnmanagedList(index);
        
        // Identity comparison: storing the same instance again is a no-op that fires no events and
        // returns the element, which is also the old value.
        if( existingElementAtIndex == element )
        	return element;

        Object removed = null;

        // The permission check runs before operationStarted, so a refused element throws without
        // an operation ever being opened.
        canBeElementAdded(element, false);

        operationStarted(OperationKind.SET, index, existingElementAtIndex, element);
        try
        {        		
		    updateProxyFlags(element);
			
			removed = (existingElementAtIndex);
		    setToUnmanagedList(index, element);
		    // Listeners receive both the old and the new element for the same index.
		    elementSetAt(index, removed, element);
        }
        finally
        {
        	// Runs even when setting or notifying throws, so the operation is always closed.
        	operationFinished();
        }
        
        // A new unreadable element raises the flag directly. If the replaced element was
        // unreadable, a rescan is needed because other entries may still be unreadable.
        // _hasProxies is not rescanned here; a stale true is cleared by the next
        // ensureProxysLoaded scan.
        if(element instanceof MDFNoReadAccessProxy)
        {
        	setInvisibleProxy(true);
        }
        else if( existingElementAtIndex instanceof MDFNoReadAccessProxy )
        	calculateInvisibleProxyFlag();
        
        return removed;
    }

    @Override
	protected void removeRange(int fromIndex, int toIndex) {
		// Removes through the iterator so each element gets the iterator's per-element removal.
		// For fromIndex 2 and toIndex 5, three removals happen, each at position 2 as later
		// elements shift left; n of zero or less removes nothing.
		ListIterator it = listIterator(fromIndex);
		int n=toIndex-fromIndex;
    	for(int i=0; i<n; i++) {
    		it.next();
    		it.remove();
    	}
	}

	/* public methods */

	@Override
	public boolean isEmpty() {

		// Counts raw entries, so a list holding only unresolved proxies is not empty.
		return isUnmanagedListEmpty();
	}

	@Override
	public Object get(int index) {
		checkInBounds(index);
		// Proxies are loaded only when the flag says some were stored.
		if (_hasProxies)
			ensureProxysLoaded();
		
		Object result = getFromUnmanagedList(index);
		// Foreign proxies are unwrapped first. Any AbstractMDFObjectProxy left after that, such as
		// an MDFObjectProxy kept because dynamic load is disabled or the database is offline,
		// makes the read fail instead of leaking a placeholder.
		result = resolveForeignOutermostProxy(result);
		if (result instanceof AbstractMDFObjectProxy) {
			throw new MDFRuntimeException("Unresolvable proxy at index " + index);
		}
		return result;
	}

	protected Object resolveForeignOutermostProxy(Object result) {
		// Every other value, null included, passes through unchanged.
		if (result instanceof ForeignOutermostProxy) {
			result = ((ForeignOutermostProxy) result).getForeignObject();
		}
		return result;
	}

	@Override
	public int size() {
		// Raw size, including unresolved and foreign proxies.
		return getSizeOfUnmanagedList();
	}

	@Override
	public boolean contains(Object o) {
		// Compares against stored entries without loading or unwrapping proxies, unlike
		// containsAll.
		return containedInUnmanagedList(o);
	}

	@Override
	public Iterator iterator() {
	    MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) getOutermostPackage();
        // A shadow is used only if one already exists; passing false to getShadowArtifact does not
        // create one for a mere read.
        if(outermost.isTimeSliceActive() 
                && !isShadowObject())
        {
            MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if(shadow != null)
                return shadow.iterator();
        }
        // Proxy loading is suppressed while the outermost package is reloading.
        if(_hasProxies &&  !outermost.isInReload())
    		{
    			ensureProxysLoaded();
    		}
        	// No delegate yet means an empty list, and iterating must not create one.
        	return _delegate == null ? _emptyList.iterator() : new MDFRestrictedListIterator(this, 0);
	}

	protected List getLoadedList() {
		// ensureProxysLoaded returns true only while proxies remain; only then is a proxy-free
		// copy built. Otherwise the caller gets the internal list itself rather than a copy.
		if(_hasProxies && ensureProxysLoaded())
			return getMDFObjectProxyFreeList(internalGetList());
		else
			return (List) internalGetList();
	}

	@Override
	public Object[] toArray() {
		// Same rule as getLoadedList: leftover proxies are filtered out of the array, and foreign
		// proxies are unwrapped.
		if(_hasProxies && ensureProxysLoaded())
			return getMDFObjectProxyFreeList(internalGetList()).toArray();
		else
			return internalGetList().toArray();
	}

	@Override
	public Object[] toArray(Object[] a) {
		if(_hasProxies && ensureProxysLoaded())
			return getMDFObjectProxyFreeList(internalGetList()).toArray(a);
		else
			return internalGetList().toArray(a);
	}

	@Override
	public boolean add(Object o) {
		// Appends at the current size; a failure surfaces as an exception, so a normal return is
		// always true.
		updateProxyFlags(o);
		internalAdd(getSizeOfUnmanagedList(),o);
		return true;
	}

	@Override
	public void internalAdd(Object o) {
		// Overridden only to keep the proxy flags in step before the inherited add runs.
		updateProxyFlags(o);
		super.internalAdd(o);
	}
	
	@Override
	public void internalAddToUnmanagedList(Object o, int index) {
		// Same flag upkeep for adds that write straight into the unmanaged list.
		updateProxyFlags(o);
		super.internalAddToUnmanagedList(o, index);
	}
	

	@Override
	public boolean remove(Object o) {
		if (o == null) {
			// Null is rejected outright rather than searched for.
			throw new IllegalArgumentException();
		}
		// An object from another outermost package is never stored directly. Its proxies are
		// removed instead, and true is returned whether or not a matching proxy existed.
		if (o instanceof MDFObject && outermostPackageDiffers((MDFObject) o)) {
			handleForeignOutermostProxiesRemove((MDFObject) o);
			return true;
		}
		
		// Only the first occurrence is removed.
		int pos = indexOfUnmanagedList(o);
		if (pos >= 0) {
			checkInBounds(pos);
			
			Object removed = null;
			
			operationStarted(OperationKind.REMOVE, pos, o, null);
			try
			{
				// Unlike set, the permission check runs inside the open operation, so
				// operationFinished still runs on refusal.
				canBeElementRemoved(o, pos);
   	            removed = removeFromUnmanagedList(pos);
   	            elementRemoved(pos,removed);
   	            // Rescans only the flag that matches the removed entry's type.
   	            handleRemovedProxy(removed);
			}	
			finally
			{
				operationFinished();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection c) {
		checkNotNull(c);
		// Unlike contains, proxies are loaded first, so resolved objects can be matched.
		if (_hasProxies)
			ensureProxysLoaded();
		return containedAllInUnmanagedList(c);
	}

	@Override
	public boolean addAll(Collection c) {
		// addAll(int, Collection) repeats this flag update; the call is harmless because flags are
		// only ever raised.
		updateProxyFlags(c);
		return addAll(getSizeOfUnmanagedList(), c);
	}
	
	// tba > outgoing
	@Override
	protected void updateProxyFlags(Object o)
	{
		// else-if: an object that is both proxy types raises only _hasProxies. Neither flag is
		// ever cleared here.
		if( o instanceof MDFObjectProxy )
			_hasProxies = true;
		else if( o instanceof MDFNoReadAccessProxy )
			_hasInvisibleProxies = true;
	}
	
	/**
	 * Stops scanning as soon as both flags are true. For example, a 1000-element collection whose
	 * first two entries are one of each type is scanned only twice.
	 */
	private void updateProxyFlags( Collection<?> c )
	{
		for ( Object object : c )
		{
			if( object instanceof MDFObjectProxy )
				_hasProxies = true;
			else if( object instanceof MDFNoReadAccessProxy )
				_hasInvisibleProxies = true;
			
			if(_hasInvisibleProxies && _hasProxies)
				break;
		}
	}

	@Override
	public boolean addAll(int index, Collection c) {
		checkNotNull(c);
		// Insertion is allowed at any existing index and, for an append, at the current size.
		checkWideBounds(index);
		operationStarted(OperationKind.ADD_ALL, index, null, c);
		try
		{
   		    updateProxyFlags(c);
    		int pos = index;
    		ensureUnmanagedListExist();
    		
    		// When true, each element is taken out of c as it is moved, so it never has two
    		// parents at once.
    		boolean removeSingleEndedRelationParticipant = false;
			// Both lists hold children, so a moved child must leave its old container.
			if (containsChildren() && c instanceof MDFListImpl) {
				removeSingleEndedRelationParticipant = ((MDFListImpl) c).containsChildren();
			} else if (this != c && c instanceof MDFFeatureListImpl) {
				MDFRelationInfo relationInfo = ((MDFFeatureListImpl) c).getRelationInfo();
				if (relationInfo == getRelationInfo() && !relationInfo.isToSourceMultiple()) {
					// Collections are distinct, but they have same 'containment' relation. 
					// So we can remove participants from the other collection, without breaking 
					// invariant that an element may be child of at most one parent. 
					removeSingleEndedRelationParticipant = true;
				}
			}
    		
    		try
    		{
    			// i.next() is called before i.remove(), so the element is taken out of c only
    			// after it has been fetched from c's iterator.
    			for (Iterator<?> i = c.iterator(); i.hasNext();) {
    				Object next = i.next();
    				if (removeSingleEndedRelationParticipant) {
    					i.remove();
    				}    				
    				
    				// Each element goes through add(int, Object), which opens its own nested
    				// operation and may redirect foreign objects to proxies.
    				add(pos, next);
    				pos++;
    			}
    		}
    		catch (GIllegalModelAccessException e) 
			{
    			// todo: findbugs: use Collection.addAll of the unmanaged list
    			// The Problem ist, that notifications have to be fired for every element,
    			// so this has to be done for every element. So the whole process to collect the
    			// elements in c and rollback in case of error can not be replaced with addAll
    			while (pos > index) {
    				// Rollback removes from the unmanaged list directly, so no elementRemoved
    				// events fire. Starting at index 2, if two elements went to 2 and 3 and the
    				// third fails, pos is 4 and positions 3 then 2 are removed.
    				pos--;
    				// rollback
    				removeFromUnmanagedList(pos);
    			}
    			throw e;
			}
        }
        finally
        {
        	operationFinished();
        }
		
		return true;
	}

	@Override
	public boolean removeAll(Collection c) {
		// For each element of c, the first occurrence in this list is removed. An element listed
		// twice in c therefore removes two occurrences. Returns true if at least one removal
		// happened.
		checkNotNull(c);
		
		boolean rc = false;
		for (Iterator i = c.iterator(); i.hasNext();) {
			Object o = i.next();	
			int idx = indexOfUnmanagedList(o);
			if (idx >= 0) {
				internalRemove(idx);
				rc = true;
			}
		}	
		
		return rc;
	}
	
	public boolean batchRemove(Set<?> c)
	{
		checkNotNull(c);

		// Under an active time slice, the shadow is created if needed (true) so the removal is
		// recorded there.
		MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
		if (outermost.isTimeSliceActive() && !isShadowObject())
			return outermost.getShadowArtifact(this, true).removeAll(c);
		else
		{
			// No delegate means nothing is stored, so nothing can be removed.
			if (this._delegate == null)
				return false;
			IModificationCountProvidable<Object> _delegate = getDelegate();
			
			boolean removed = false;
			int index = 0;
			
			List<Pair<Integer, Object>> toRemoveIndex2Object = new ArrayList<Pair<Integer,Object>>(c.size());
			// Records the pre-removal index of every match, duplicates included. For [a, b, a, c]
			// and c = {a}, the pairs are (0, a) and (2, a).
			for (Object internalObject : _delegate) 
			{
				if(c.contains(internalObject))
				{					
					toRemoveIndex2Object.add(new Pair<Integer, Object>(index, internalObject));
					removed = true;
				}
				index++;
			}
				
			// All lock checks, the bulk removal and the notifications share one repository
			// operation, which try-with-resources closes even on failure.
			try(MDFAutoCloseable state = _owner.repository.operation()) {
				for (Pair<Integer, Object> idx : toRemoveIndex2Object) {
					// Every match is checked before anything is removed, so a refusal leaves the
					// list untouched.
					this.evaluateMissingLockStates(OperationKind.REMOVE,idx.getValue1(),idx.getValue2(), null);
					canBeElementRemoved(idx.getValue2(), index);
				}
				
				// A single bulk removal replaces per-element removals; a Set argument keeps each
				// contains lookup cheap.
				_delegate.removeAll(c);
				
				for (Pair<Integer, Object> idx : toRemoveIndex2Object) {
					// Notifications carry the indexes from before the removal, in ascending order,
					// e.g. 0 and 2 in the example above.
					elementRemoved(idx.getValue1(),idx.getValue2());
				}
			}
			return removed;
		}
	}

	@Override
	public boolean retainAll(Collection c) {
		checkNotNull(c);
		updateProxyFlags(c);
		operationStarted(OperationKind.RETAIN_ALL, -1, null, c);
		try
		{
    		int oldSize = getSizeOfUnmanagedList();
    		
    		// Goes through iterator(), so proxies may be loaded and a time-slice shadow's iterator
    		// may be used.
    		for (Iterator<?> i = iterator(); i.hasNext();) {
    			Object o = i.next();	
    			if (!c.contains(o)) {
    				i.remove();
    			}
    		}
    		
    		// The result reflects whether any element was dropped, judged by the size change.
    		return oldSize != getSizeOfUnmanagedList();
		}
		finally
		{
			operationFinished();
		}
	}

	@Override
	public void clear() {
	    MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) getOutermostPackage();
        if(outermost.isTimeSliceActive() 
                && !isShadowObject())
        {
            // Under a time slice, the shadow is created if needed and cleared instead of this
            // list.
            MDFListImpl shadow = outermost.getShadowArtifact(this, true);
            shadow.clear();
            return;
        }
        
        operationStarted(OperationKind.CLEAR, -1, null, null);
        try
        {
    	    // The reuse-sync hint stays in effect for the whole clear and is closed by
    	    // try-with-resources.
    	    try(MDFAutoCloseable ignored = ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage())
				    .execWithHintForReuseSync(new MDFListClearReuseSyncHint(this)))
    		{                                    	    
                // Walking backward from the end removes each element separately with its own
                // notification, and remaining indexes never shift. Size 3 removes positions 2, 1,
                // 0.
                for (ListIterator<?> t = new MDFFeatureListIterator(this, this.getSizeOfUnmanagedList());
                    t.hasPrevious();) {
                    t.previous();
                    t.remove();
                }
			    // The list is now empty, so both flags can be reset without a scan.
			    _hasProxies = false;
			    _hasInvisibleProxies = false;
            }
        }
        finally
        {
        	operationFinished();
        }
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the stored entries only, proxies included as stored, so the two
		// stay consistent.
		return equalsUnmanagedList(o);
	}

	@Override
	public int hashCode() {
		return hashCodeOfUnmanagedList();
	}
	
	// do not override this method. This method is only called from undoredo
	public Object removeUndoRedo(int index, Object obj) {	
		// Out-of-range indexes, including the -1 produced by a failed search, fall through to the
		// exception without searching.
		if (index >= 0 && index < getSizeOfUnmanagedList()) {
			Object object = getFromUnmanagedList(index);
			if (obj != null && obj.equals(object)) {
				return internalRemove(index);
			}
			// If either side is not an MDFObjectProxy, the call retries at the last position where
			// obj occurs. With b at index 5 and obj a last at index 2, index 2 is removed; if a is
			// absent, the retry gets -1 and throws.
			if (!(obj instanceof MDFObjectProxy) || !(object instanceof MDFObjectProxy)) {
				// retry at the last occurrence of obj in the list
				int pos = lastIndexOfUnmanagedList(obj);
				return removeUndoRedo(pos, obj);
			}
			// both are MDFObjectProxy: identify obj by its xmiid
			String xmiid1 = ((MDFObjectProxy)obj).getXmiid();
			// Two proxies count as the same when their xmiids match, including when both are null,
			// because Objects.equals is used.
			String xmiid2 = ((MDFObjectProxy)object).getXmiid();
			
			if (Objects.equals(xmiid1, xmiid2)) {
				return internalRemove(index);
			}
		}
		// Two proxies with different xmiids end up here without any search.
		throw new MDFInvalidUndoRuntimeException(MessageFormat.format("Undo/Redo failed because of invalid index or invalid object at index. Index to remove: {0}; size of list: {1};\n object to to remove {2}; list owner {3}", 
				index, getSizeOfUnmanagedList(), objToString(obj), objToString(_owner)));
	}
	
	private String objToString(Object obj) {
		// Diagnostic text for the undo failure message; MDF objects get either a removed marker or
		// their UUID.
		if (obj == null) return "<<null>>";
		String additionalInfo = "";
		if (obj instanceof MDFObject) {
			additionalInfo = ((MDFObject) obj).mdfIsRemoved() ? " removed" : " uuid: " + ((MDFObject) obj).getUUID();
		}
		return obj.toString() + " class: " + obj.getClass().getName() + additionalInfo;
	}
	
	protected Object internalRemove(int index) {
		// Bounds are checked before the raw read so the element is known when the operation
		// starts.
		checkInBounds(index);
		
		Object removed = null;
		Object toRemove = getFromUnmanagedList(index);
	
		operationStarted(OperationKind.REMOVE, index, toRemove, null);
		try
		{
			// Refusal throws inside the open operation; finally still closes it.
			canBeElementRemoved(toRemove, index);
            removed = removeFromUnmanagedList(index);
            elementRemoved(index,removed);
            handleRemovedProxy(removed);
		}	
		finally
		{
			operationFinished();
		}
		
		// Returns the element taken from the unmanaged list.
		return removed;
	}
	
	@Override
	public void internalRemove(Object o) {
		// After the inherited removal, only the flag matching the removed object's type is
		// rescanned.
		super.internalRemove(o);
		handleRemovedProxy(o);
	}
	
	private void handleRemovedProxy(Object o) {
		// else-if: an entry that is both proxy types triggers only the invisible-flag rescan.
		if (o instanceof MDFNoReadAccessProxy) {
			calculateInvisibleProxyFlag();
		} else if (o instanceof MDFObjectProxy) {
			calculateHasProxyFlag();
		}
	}

	@Override
	public Object remove(int index) {
		return internalRemove(index);
	}

	@Override
	public int indexOf(Object o) {
		// Searches raw entries without loading or unwrapping proxies, as does lastIndexOf.
		return indexOfUnmanagedList(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return lastIndexOfUnmanagedList(o);
	}

	@Override
	public ListIterator listIterator() {
		MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) getOutermostPackage();
		// The time-slice read lock is taken only on this branch. When a shadow exists, the lock is
		// released before returning its iterator; otherwise the finally block below releases it.
		if(outermost.isTimeSliceActive()
				&& !isShadowObject())
		{
			aquireTimeSliceReadLock();
			MDFListImpl shadow = outermost.getShadowArtifact(this, false);
			if(shadow != null)
			{
				releaseTimeSliceReadLock();
				return shadow.listIterator();
			}
		}	
		try 
		{
			if (_hasProxies)
				ensureProxysLoaded();
			return new MDFRestrictedListIterator(this, 0);
		} 
		finally 
		{
			releaseTimeSliceReadLock();    
	    } 
	}
	
	
	protected final List getMDFObjectProxyFreeList(Collection<?> collection) {
		// Builds a new list that skips MDFObjectProxy entries, unwraps foreign proxies and drops
		// nulls. [a, proxy, foreign(b), null] yields [a, b].
		List<Object> result = new ArrayList<Object>(collection.size());
		for(Object element : collection)
		{
			if( element instanceof MDFObjectProxy )
				continue;
			element = resolveForeignOutermostProxy(element);
			if (element != null) {
				result.add(element);
			}
		}
		return result;
	}

	@Override
	public ListIterator listIterator(int index) {
	    MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) getOutermostPackage();
        // As in iterator(), an existing shadow is used but never created for a read.
        if(outermost.isTimeSliceActive() && !isShadowObject())
        {
            MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if(shadow != null)
                return shadow.listIterator(index);
        }
        // Valid start positions are 0 through size; size places the cursor after the last element.
        if (index >= 0 && index <= getSizeOfUnmanagedList()) {
        	if(_hasProxies)
        		ensureProxysLoaded();
        	return new MDFRestrictedListIterator(this, index);
        }	
        throw new IndexOutOfBoundsException();
	}

	@Override
	public List subList(int fromIndex, int toIndex) {
		// Same range rule as List.subList; fromIndex equal to toIndex gives an empty view.
		if (fromIndex < 0 || toIndex > getSizeOfUnmanagedList() || fromIndex > toIndex) {
			throw new IndexOutOfBoundsException();
		}
		return new MDFFeaturedSubList(this,0,fromIndex,toIndex);
    }
	
	
	// do not override this method. This method only is called from undoredo
	public void addUndoRedo(int index, Object element) {
		// Index equal to size is allowed and appends; only larger indexes are rejected here.
		if (index > getSizeOfUnmanagedList()) {
			throw new MDFInvalidUndoRuntimeException(MessageFormat.format("Undo/Redo failed because of invalid index. Index to insert: {0}; size of list: {1}", 
					index, getSizeOfUnmanagedList()));
		}
		// A removed object must not be restored into a relation.
		if (element instanceof MDFObject && ((MDFObject) element).refIsRemoved()) {
			throw new MDFInvalidUndoRuntimeException("Undo/Redo failed because object to add is removed.");
		}
		// todo: check for equal object to set. Do nothing in this case.
		internalAdd(index, element);
	}
	
	
	@Override
    public void add(int index, Object element)
    {
        // All public single-element inserts share internalAdd.
        internalAdd(index, element);	
    }
	
	private void internalAdd(int index, Object element)
	{	
		// A foreign-package object is handled by proxies and returns before any operation is
		// opened.
		if (element instanceof MDFObject && outermostPackageDiffers((MDFObject) element)) {
			handleForeignOutermostProxiesAdd(index, (MDFObject) element);
			return;
		}
		
        operationStarted(OperationKind.ADD, index, null, element);
        try
	    {
		    updateProxyFlags(element);
            // In trustworthy mode, both bounds and permission checks are skipped.
            if (!getOutermostPackage().isInTrustworthyMode()) {
                checkWideBounds(index); // important check, must not be deleted
                canBeElementAdded(element, index, true);
            }

            // The owner may hand back a different object than was passed in; only the prepared
            // element is stored and reported.
            Object preparedElement = _owner.mdfPrepareElementBeforeWithDeactivatedContainerSync(element, getCollectionId(), getRoleName(), getOppositeCollectionId(), getOppositeRoleName());

            try {
				if (preparedElement instanceof MDFObject && getOppositeRoleName() != null && containsChildren()) {
					// Orphan of opposite needs to be handled first. Otherwise, it may happen that the added 
					// element instantly disappears from the collection again. (This bug occurs, when the 
					// opposite collection is set and the element is part of this collection (this
					// happens when a collection is 'emptied' via index operations) and the opposite role is a multivalued feature (to many)
					((MDFObject) preparedElement).mdfSetValue(getOppositeRoleName(), null);
				}

                // The inherited add reports the position actually used, and listeners are notified
                // with that position.
                int newIndex = internalAdd(preparedElement, index, false);
                elementAdded(newIndex, preparedElement);
            } catch (MDFDuplicateInSameVersionObjectException | MDFDuplicateUUIDException
            		| GIllegalModelAccessArtifactNotInScopeException | MDFReuseUnitConstraintViolationException
            		| MDFIllegalOutOfScopeSTOParentException | GOutOfBoundsException e) {
            	// Undoes the insertion at the requested index before rethrowing, so the listed
            	// model exceptions leave no half-added entry.
            	removeFromUnmanagedList(index);
    			throw e;
            }
  		 	 
    	}
        finally
        {
		    operationFinished();
        }
	}

	/**
	 * The two sides are handled independently, and both run when both packages support foreign
	 * proxies.
	 */
	private void handleForeignOutermostProxiesAdd(int index, MDFObject element) {
		MDFOutermostPackageImpl oppositeOutermostPackage = (MDFOutermostPackageImpl) element.mdfGetOutermostPackage();
		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) getOutermostPackage();
		
		boolean handled = false;
		// This side stores a proxy carrying the element's UUID and XMI id instead of the element
		// itself.
		if (outermostPackage.hasForeignOutermostProxySupport()) {
			MDFOutermostPackage foreignOutermost = outermostPackage.getForeignOutermost();
			AbstractMDFObjectProxy proxy = MDFOutermostPackageImpl.buildProxy(new ForeignOutermostProxyBuilder(foreignOutermost, outermostPackage), 
						element.getUUID(), element.getXMIID(), outermostPackage);
			internalAdd(index, proxy);
			handled = true;
			
		} 
		// The element's side gets a proxy for the owner in its opposite role: appended if that
		// role holds a collection, otherwise set as the value.
		if (oppositeOutermostPackage.hasForeignOutermostProxySupport()) {
			MDFOutermostPackage foreignOutermost = oppositeOutermostPackage.getForeignOutermost();
			AbstractMDFObjectProxy proxy = MDFOutermostPackageImpl.buildProxy(new ForeignOutermostProxyBuilder(foreignOutermost, oppositeOutermostPackage), 
					_owner.getUUID(), _owner.getXMIID(), oppositeOutermostPackage);
			Object value = element.mdfGetValue(getOppositeRoleName());
			if (value instanceof Collection) {
				((Collection) value).add(proxy);
			} else {
				element.mdfSetValue(getOppositeRoleName(), proxy);
			}
			handled = true;
		}
		// If neither package supports foreign proxies, the add is refused.
		if (!handled) {
			throw new IllegalArgumentException("Can not add artifact with different outermost package as composite.");
		}
	}
	
	private void handleForeignOutermostProxiesRemove(MDFObject element) {
		MDFOutermostPackageImpl oppositeOutermostPackage = (MDFOutermostPackageImpl) element.mdfGetOutermostPackage();
		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) getOutermostPackage();
		
		// Only one side is handled, with this side preferred. A freshly built proxy with the
		// element's UUID and XMI id is passed to remove.
		if (outermostPackage.hasForeignOutermostProxySupport()) {
			AbstractMDFObjectProxy proxy = MDFOutermostPackageImpl.buildProxy(new ForeignOutermostProxyBuilder(oppositeOutermostPackage, outermostPackage), 
					element.getUUID(), element.getXMIID(), outermostPackage);
			remove(proxy);
		} else if (oppositeOutermostPackage.hasForeignOutermostProxySupport()) {
			Object value = element.mdfGetValue(getOppositeRoleName());
			AbstractMDFObjectProxy proxy = MDFOutermostPackageImpl.buildProxy(new ForeignOutermostProxyBuilder(outermostPackage, oppositeOutermostPackage), 
					_owner.getUUID(), _owner.getXMIID(), oppositeOutermostPackage);
			// On the element's side, a collection role drops the owner's proxy, while a
			// single-valued role is simply cleared to null.
			if (value instanceof Collection) {
				((Collection) value).remove(proxy);
			} else {
				element.mdfSetValue(getOppositeRoleName(), null);
			}
		} else {
			throw new IllegalArgumentException("Can not remove artifact with different outermost package.");
		}
	}

	private boolean outermostPackageDiffers(MDFObject element) {
		// Packages are compared by identity, not by equals.
		if (element.mdfGetOutermostPackage() != getOutermostPackage()) {
			return true;
		}
		return false;
	}

	
	protected MDFOutermostPackage getOutermostPackage() {
		return _owner.mdfGetOutermostPackage();
	}
	
	// == builtin access control ==
    // tba > outgoing
    protected boolean isObjectAccessible(Object object)
    {
        // Access is judged by the owner for this relation's info.
        return _owner.isObjectAccessible(object, getRelationInfo());
    }

    protected boolean isObjectVisible(Object object)
    {
        // Each refused object fires a relation-access refusal with an unspecified reason, plus an
        // action-access refusal when it is a proxy; callers only see false.
        if (_owner.isObjectVisible(object))
        {
            return true;
        }

        _owner.repository.fireRefusedRelationAccess(_owner, this.getRoleName(), object, RefuseReason.UNSPECIFIED);
        if (object instanceof AbstractMDFObjectProxy)
        {
            _owner.repository.fireRefuseActionObjectAccess((AbstractMDFObjectProxy) object, _owner);
        }

        return false;
    }

	@Override
	public boolean hasProxies()
	{
		// May still be true after all proxies are gone; ensureProxysLoaded clears a stale value on
		// its next scan.
		return _hasProxies;
	}
	
	public void setHasProxies(boolean hasProxys)
	{
		_hasProxies = hasProxys;
	}

	@Override
	public boolean hasInvisibleProxies()
	{
		return _hasInvisibleProxies;
	}

	// tba > outgoing
	void setInvisibleProxy(boolean b) {
		// Package-private so code in this package can raise or clear the flag directly.
		_hasInvisibleProxies = b;
	}
	
	
	protected void calculateInvisibleProxyFlag() {
		// Skips work when the owner is being removed or the flag is already false. A rescan can
		// only lower the flag, never raise it.
		if (_owner.isScheduledForRemove() || !_hasInvisibleProxies) {
			// optimization
			return;
		}
		// Lowered first, then raised again by the first unreadable entry found.
		_hasInvisibleProxies = false;
		Collection<?> byUUID = internalGetList();
		for( Object obj : byUUID )
		{
			if (obj instanceof MDFNoReadAccessProxy) {
				_hasInvisibleProxies = true;
				break;
			}
		}
	}
	
	protected void calculateHasProxyFlag() {
		// Same rule as the invisible flag: only a true flag is rescanned, and only for an owner
		// that is not being removed.
		if (_owner.isScheduledForRemove() || !_hasProxies) {
			// optimization
			return;
		}
		this._hasProxies = false;
		Collection<?> byUUID = internalGetList();
		for( Object obj : byUUID )
		{
			if (obj instanceof MDFObjectProxy) {
				this._hasProxies = true;
				break;
			}
		}
	}
	
	/**
	 * Synchronised on this list so concurrent loads do not interleave. It returns true while
	 * proxies remain stored, which tells callers to filter them out.
	 */
	protected synchronized boolean ensureProxysLoaded() {
		Collection<?> list = internalGetList();
		
		// no performance optimization because there are situation where
		// proxies are set but the flag not updated. (undo, nonVisibleNodes)
		
		boolean proxy = false;
		// Scans instead of trusting _hasProxies, since entries may be stored without the flag
		// being updated.
		for( Object obj : list )
		{
			if (obj instanceof MDFObjectProxy) 
			{
				proxy = true;
				break;
			}
		}
		if(!proxy)
		{
			_hasProxies = false;
			return false;
		}
		
		// Disabled dynamic load or offline mode fires a refusal event and returns true, leaving
		// the proxies in place.
		if (!_owner.repository.isDynamicLoadEnabled()) {
			_owner.repository.fireRefusedDueToDisabledDynamicLoad(_owner);
			return true;
		}
		
		if (_owner.repository.getDB().isInOfflineMode()) {
			_owner.repository.fireRefuseDueNoDynamicLoadInOffline(_owner);
			return true;
		}
		
		List<MDFObjectProxy> proxiesToLoad = collectProxiesToLoad(list);
		if( !proxiesToLoad.isEmpty() )
		{
			// Proxies are resolved as one batch for this owner and role, then swapped into the
			// list. The result says whether any remain.
			_owner.repository.resolveProxies(_owner, getRoleName(), proxiesToLoad);
			replaceAllProxies();
			return _hasProxies;
		}
		return false;
	}

	private List<MDFObjectProxy> collectProxiesToLoad(Collection<?> list) {
		// Collects proxies in list order.
		List<MDFObjectProxy> proxiesToLoad = new ArrayList<MDFObjectProxy>();
		for( Object objectProxy : list )
		{
			if( objectProxy instanceof MDFObjectProxy )
				proxiesToLoad.add((MDFObjectProxy)objectProxy);
		}
		return proxiesToLoad;
	}
	
	@Override
	public ReplaceProxyResult replaceAllProxies()
	{
		ReplaceProxyResult result;
		result = super.replaceAllProxies();
		// The flag stays true only if the inherited replacement left some proxy unreplaced.
		setHasProxies(!result.isEveryProxyReplaced());
		return result;
	}
	
	@Override
	public final boolean containsInvisibleElements() {
		// Always scans rather than using the flag. Stored objects without read access count as
		// well as no-read proxies, and the first hit ends the scan.
		Collection<?> byUUID = internalGetList();
		for (Iterator<?> iterator = byUUID.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			if (element instanceof MDFNoReadAccessProxy) {
				return true;
			} else if (element instanceof MDFObject && !((MDFObject) element).hasReadAccess()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean removeProxy(String xmiId)
	{
		// no mdf proxies in to1 collections
		return false;
	}

	private boolean allProxyTypesDetected(boolean checkInvisibleProxies)
	{
		// With _hasProxies true and checkInvisibleProxies false, the answer is true. With both
		// true, it also needs _hasInvisibleProxies. With _hasProxies false, it is false.
		if(_hasProxies)
		{
			// In this way only a further replaceAllProxy has to be executed if there are really invisible proxys to replace.
			return !checkInvisibleProxies || _hasInvisibleProxies;
		}
		return false;
	}

	/**
	 * Flags are only raised, never cleared. The invisible flag is considered only when requested,
	 * and only if the first branch did not apply.
	 */
	private void inspectProxyTypeAndUpdateFlags(AbstractMDFObjectProxy proxy, boolean checkInvisibleProxies)
	{
		//update proxy flags
		if(!_hasProxies && proxy instanceof MDFObjectProxy)
			_hasProxies = true;
		else if(checkInvisibleProxies && !_hasInvisibleProxies && proxy instanceof MDFNoReadAccessProxy)
		{
			_hasInvisibleProxies = true;
		}	 
	}
}
