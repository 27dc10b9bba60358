/*
 * Presents a relation of an owner object as a Collection whose contents are the owner's stored
 * list, plus a set of added elements, minus a set of removed elements. Volatile handling applies
 * when the owner's outermost package enables it and the database reports a server connection or
 * commit support. In that case add and remove only record changes in the two sets and mirror each
 * change into the opposite object's collection, which comes from that object's package cache.
 * Otherwise add, remove and clear act on the stored list directly. notifyAdd and notifyRemoved
 * fire item events on both the owner and the element.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.IModelAccessSupportKnowledge;

import com.elredor.generalStore.model.MDFIllegalDuplicateListAttachmentException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

import vi.mdf.nodsl.modeling.collection.IVolatileRelationCollectionChangeListener;
import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;
import vi.mdf.nodsl.modeling.util.undo.MDFUndoableHashSet;

/**
 * Collection view on a relation of the owner. With volatile relation handling on a
 * server connection, additions and removals are recorded in separate sets and the
 * opposite side of the relation is kept in sync.
 */
public class VolatileRelationCollection<T extends MDFObject> implements Collection<T>, IVolatileRelationCollectionChangeListener {
    
    /**
     * Neuer Iterator, benoetigt fuer VolatileRelationCollection. Es wird die innere Liste, die _added und die
     * _remove Collection beachtet.
     */
    private final class VolatileRelationIterator implements Iterator<T> {
        private Iterator<T> _innerListIterator;
        private Iterator<T> _addedIterator;
        /**
         * Holds the element next() will return, with null meaning exhausted, which is why setNext
         * skips null entries from either source instead of returning them.
         */
        T _next = null;

        /**
         * Both source iterators are created and the first element is fetched here, so hasNext only
         * has to test _next.
         */
        public VolatileRelationIterator() {
            _innerListIterator = getInnerList().iterator();
            _addedIterator = _added.iterator();
            setNext();
        }
        
        @Override
        public boolean hasNext() {
            if( _next != null ) {
                return true;
            }

            return false;
        }

        @Override
        public T next() {
            if( _next == null ) {
                throw new NoSuchElementException();
            }
            T next = _next;
            setNext();
            return next;
        }
        
        /**
         * Dieser Iterator hangelt sich von Content zu Content und beachtet dabei, ob Objekte entfernt oder 
         * hinzugefuegt wurden.
         */
        private void setNext() {
            _next = null;
            // Example: stored list [a, b, c], _removed {b} and _added {d} yield a, c, d; the loop
            // stops once the stored list is drained and _added has nothing left.
            while( _next == null ) {
                if( _innerListIterator.hasNext() ) {
                    T next = _innerListIterator.next();
                    if( !_removed.contains( next ) ) {
                        _next = next;
                    }
                    // Continuing here drains the stored list completely before any added element
                    // is returned.
                    continue;
                }
                if( !_addedIterator.hasNext() ) {
                    break;
                }
                _next = _addedIterator.next();
            }
        }
    }
    
    //the changes tracked by this implementation
    private Set<T> _added;
    /**
     * Typed Object because remove and contains receive Object; it only ever holds stored elements
     * hidden from the view.
     */
    private Set<Object> _removed;
    
    private MDFObject _owner;
    private String _relationName;

    public VolatileRelationCollection( String relationName, MDFObject owner ) {
        _relationName = relationName;
        _owner = owner;
        initCollections();
    }

    protected void initCollections() {
        // Both sets are built for the owner's context with this collection as listener; rebuilding
        // them, as clear does, discards every tracked change.
        _added = MDFUndoableHashSet.build( MDFContextUtil.getContextID( _owner ), this );
        _removed = MDFUndoableHashSet.build( MDFContextUtil.getContextID( _owner ), this );
    }
    
    //****** COLLECTION impl ***********/////////////////////////////
    @Override
    public int size() {
        // Relies on _added holding only elements missing from the stored list and _removed only
        // stored ones, as internalAdd and internalRemove keep; e.g. 3 stored, 1 added, 2 removed
        // gives 2.
        return getInnerList().size() + _added.size() - _removed.size();
    }

    private Collection<T> getInnerList() {
        // A removed owner counts as having an empty stored list, so the view then consists of
        // _added alone.
        if ( _owner.mdfIsRemoved() ) {
            return Collections.emptyList();
        }
        return (Collection<T>) _owner.mdfGetValue( _relationName );
    }

    @Override
    public boolean isEmpty() {
        if ( size() <= 0 ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean contains( Object o ) {
        // Added elements are found first, removed ones are hidden next, and only otherwise is the
        // stored list searched.
        if ( _added.contains( o ) ) {
            return true;
        } else if ( _removed.contains( o ) ) {
            return false;
        } else {
            return getInnerList().contains( o );
        }
    }

    @Override
    public Iterator<T> iterator() {
        return new VolatileRelationIterator();
    }

    @Override
    public Object[] toArray() {
        Iterator<T> iterator = iterator();
        ArrayList<Object> result = new ArrayList<>();
        while ( iterator.hasNext() ) {
            T next = iterator.next();
            result.add( next );
        }
        return result.toArray();
    }

    @Override
    public boolean add(T object) {
        // Records the addition locally, then adds the owner on the opposite side unless already
        // visible there; internalAdd is used there so the change is not mirrored back. Returns
        // true or throws on a duplicate.
        if ( isVolatileRelationHandlingEnabled() && isServerConnection() ) {
            // "volatile" relation handling during add
            internalAdd( object );
            
            VolatileRelationCollection<MDFObject> oppositeCollection = getOppositeCollection( object );
            if ( !oppositeCollection.contains( _owner ) ) {
                oppositeCollection.internalAdd( _owner );
            }
            return true;
        } else {
            return getInnerList().add( object );
        }

    }

    /**
     * Cases: a stored element in _removed is just taken out of it; a stored, visible element
     * throws; an unstored element goes into _added, throwing if it is already there.
     */
    private void internalAdd( T object ) {
        if ( !_removed.remove( object ) ) {
            if ( getInnerList().contains( object ) ) {
                handleAlreadyExisting();
            }
        }
        if ( !getInnerList().contains( object ) ) {
            if ( !_added.add( object ) ) {
                handleAlreadyExisting();
            }
        }
    }

    // Removes each matching element through remove() so the opposite side is handled as well.
    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        // Matches are collected first so the collection is not changed during this loop's
        // iteration over it.
        Collection<T> toRemove = new ArrayList<>();
        for (T t : this) {
            if (filter.test(t)) {
                toRemove.add(t);
            }
        }
        return removeAll(toRemove);
    }

    @Override
    public boolean remove(Object object) {
        if ( isVolatileRelationHandlingEnabled() && isServerConnection() ) {
            // "volatile" relation handling
            boolean internalRemove = internalRemove( object );
            // Only a successful local removal is mirrored, via internalRemove so the opposite side
            // does not recurse; its result is ignored.
            if ( internalRemove ) {
                VolatileRelationCollection<MDFObject> volatileRelationCollection = getOppositeCollection( (MDFObject) object );
                volatileRelationCollection.internalRemove( _owner );
            }
            return internalRemove;
        } else {
            return getInnerList().remove( object );
        }
    }

    /**
     * Cases: an element in _added is dropped from it and true returned; a visible stored element
     * goes into _removed and true is returned; a stored element already in _removed, or an unknown
     * one, gives false.
     */
    private boolean internalRemove( Object o ) {
        if ( !_added.remove( o ) ) {
            if ( !getInnerList().contains( o ) ) {
                return false;
            }
        }
        if ( getInnerList().contains( o ) ) {
            if ( !_removed.add( o ) ) {
                return false;
            }
        }
        return true;
    }

    private void handleAlreadyExisting() {
        throw new MDFIllegalDuplicateListAttachmentException( "already existing" );
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean changed = false;
        for (T toAdd : c) {
            // The |= keeps trying every element after a change; true means at least one add
            // succeeded.
            changed |= add(toAdd);
        }
        return changed;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object object : c) {
            if (!contains(object))
                return false;
        }
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for (Object toRemove : c) {
            // Every element is attempted; true means at least one removal succeeded.
            changed |= remove(toRemove);
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        //TODO retainAll
        throw new NotImplementedException();
    }

    @Override
    public void clear() {
        // With volatile handling every element is removed through remove() so the opposite side
        // is updated; otherwise clears the stored list and resets the tracking sets.
        if ( isVolatileRelationHandlingEnabled() && isServerConnection() ) {
            // A copy of the view is removed so iteration does not run over the sets that removeAll
            // is changing.
            removeAll( new ArrayList<>( this ) );
            return;
        }
        // Empties the stored list, then rebuilds both tracking sets so no earlier recorded change
        // survives.
        getInnerList().clear();
        initCollections();

    }
    
    @Override
    public <S> S[] toArray( S[] a ) {
        throw new NotImplementedException();
    }
    //END COLLECTION impl ***********/////////////////////////////
    

    private boolean isVolatileRelationHandlingEnabled() {
        // The cast requires the owner's outermost package to be an MDFOutermostPackageImpl,
        // otherwise a ClassCastException is thrown.
        return ((MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage()).isVolatileRelationHandlingEnabled();
    }
    
    /**
     * The role name comes from the owner's relation metadata, but the collection comes from the
     * cache of the element's own outermost package, which creates it on first use.
     */
    protected VolatileRelationCollection<MDFObject> getOppositeCollection( MDFObject object ) {
        String oppositeRoleName = getOppositeRelationName();
        
        VolatileRelationCache<MDFObject> volatileRelationsCache = ((MDFOutermostPackageImpl)object.mdfGetOutermostPackage()).getVolatileRelationsCache( object );
        return volatileRelationsCache.get( oppositeRoleName );
    }

    protected String getOppositeRelationName() {
        return _owner.mdfGetClass().mdfGetRelationInfo( _relationName ).getOppositeRoleName();
    }

    private boolean isServerConnection() {
        IModelAccessSupportKnowledge databaseSupportKnowledge = _owner.mdfGetOutermostPackage().getDB().getDatabaseSupportKnowledge();
        // Only when the database reports neither a server connection nor commit support does this
        // return false.
        if ( !databaseSupportKnowledge.isServerConnection()
                && !databaseSupportKnowledge.hasCommitSupport() ) {
            return false;
        }
        return true;
    }

    /**
     * Notifiziert alle ModelChangeListener, dass das Objekt hinzugefuegt wurde. Ausserdem wird bei dem Objekt
     * der ModelChangeListener notifiziert, dass dort eine Beziehung hinzugefuegt wurde.
     * 
     * @param object
     */
    public void notifyAdd(Object object) {
        ((MDFObjectImpl)_owner).fireItemAdd( _relationName, object );
         // The opposite role is looked up through MDFObjectUtil, and the element must be an
         // MDFObjectImpl for the second event to be fired.
         MDFRelationInfo mdfRelationInfo = MDFObjectUtil.getMDFRelationInfo( _owner, _relationName );
         ((MDFObjectImpl)object).fireItemAdd( mdfRelationInfo.getOppositeRoleName(), _owner );
    }
    
    /**
     * Notifiziert alle ModelChangeListener, dass das Objekt entfernt wurde. Ausserdem wird bei dem Objekt
     * der ModelChangeListener notifiziert, dass dort eine Beziehung entfernt wurde.
     * 
     * @param object
     */
    public void notifyRemoved(Object object) {
        ((MDFObjectImpl)_owner).fireItemRemove( _relationName, object );
         // Mirrors notifyAdd: the owner's event uses this relation, the element's uses the
         // opposite role with the owner as item.
         MDFRelationInfo mdfRelationInfo = MDFObjectUtil.getMDFRelationInfo( _owner, _relationName );
         ((MDFObjectImpl)object).fireItemRemove( mdfRelationInfo.getOppositeRoleName(), _owner );
    }
}
