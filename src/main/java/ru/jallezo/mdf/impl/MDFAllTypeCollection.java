package ru.jallezo.mdf.impl;

import vellavex.utilities.collections.IEstimatedSize;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;

import javax.jmi.reflect.RefClass;

/**
 * A collection that iterates through all artifacts of all the classes provided
 * in the constructor. It is unmodifiable, so methods such as
 * {@link #add(Object)} are not supported. As the class extents are queried on each
 * call, it reflects later changes of these extents.<br>
 * 
 * Finding an element iterates through all class extents without shortcutting.
 */
public class MDFAllTypeCollection implements Collection , IEstimatedSize
{
  /**
   * As the order of the list determines the order of the iteration through artifacts,
   * a private copy of the given list is kept.
   */
  private final List _proxies;
	
  /**
   * Creates a new MDFAllTypeCollection based on the given list.
   * @param list the class proxies whose artifacts are contained.
   */
  public MDFAllTypeCollection( List/*<RefClass>*/ list ) {
    // Copies the list, so later changes to the caller's list do not alter the set or order of
    // proxies.
    _proxies = new ArrayList( list );
  } // MDFAllTypeCollection
  
  /**
   * {@inheritDoc}
   * Calculated at each call.
   */
  @Override
  public int size( ) {
    int size = 0;
    for ( Iterator i= _proxies.iterator( ); i.hasNext( ); ) {
      RefClass proxy= ( RefClass ) i.next( );
    
      // Sums the extent sizes each time; an artifact that is in two listed extents is counted
      // twice.
      size+= proxy.refAllOfClass( ).size( );

    } // for ( Iterator i= _proxies.iterator( ); i.hasNext( ); )
    
    return size;
  } // size

  @Override
  public int getEstimatedSize()
  {
    int size = 0;
    for ( Iterator i= _proxies.iterator( ); i.hasNext( ); ) {
      RefClass proxy= ( RefClass ) i.next( );
    
      // Assumes every extent returned by refAllOfClass implements IEstimatedSize.
      size+= ( ( IEstimatedSize ) proxy.refAllOfClass( ) ).getEstimatedSize( );

    } // for ( Iterator i= _proxies.iterator( ); i.hasNext( ); )
    
    return size;
  }
  
  /**
   * {@inheritDoc}
   * Calculated at each call.
   */
  @Override
  public boolean isEmpty( ) {
    // Stops at the first non-empty extent instead of summing all sizes.
    return !iterator( ).hasNext( );
  } // isEmpty

  /**
   * {@inheritDoc}
   * Iterates through all proxies.
   */
  @Override
  public boolean contains( Object o ) {
    for ( Iterator i= _proxies.iterator( ); i.hasNext( ); ) {
      RefClass proxy= ( RefClass ) i.next( );
      
      if ( proxy.refAllOfClass( ).contains( o ) ) {
        return true;
      }
      
    } // for ( Iterator i= _proxies.iterator( ); i.hasNext( ); )
    
    return false;
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Iterator iterator( ) {
  	return new InnerIterator( );
  } // iterator

 /**
  * {@inheritDoc}
  * Iterates through all proxies and copies each list.
  */
  @Override
  public Object[] toArray( ) {
    
	  List< Collection< ? >> allCollectionsOfCollections = new ArrayList< Collection< ? > >(
      _proxies .size( ) );
    
    for ( Iterator i= _proxies.iterator( ); i.hasNext( ); ) {
      RefClass proxy= ( RefClass ) i.next( );
      Collection refAllOfClass = proxy.refAllOfClass( );

      // Unwraps the live view so that size and copy work on the underlying collection.
      if (refAllOfClass instanceof MDFRestrictedUnmodifiableLiveCol)
      {
        MDFRestrictedUnmodifiableLiveCol unmodifiableLiveCol = (MDFRestrictedUnmodifiableLiveCol)refAllOfClass;
        allCollectionsOfCollections.add(unmodifiableLiveCol.getCollection());
      }
      else
      {
        allCollectionsOfCollections.add(refAllOfClass);
      }
      
    } // for ( Iterator i= _proxies.iterator( ); i.hasNext( ); )
    
    int size = 0;
    for ( Collection< ? > collection : allCollectionsOfCollections )
    {
      size += collection.size( );
    }
    
    // Sized from the same collections that are then copied; if an extent grows in between, the
    // copy runs past the end of the array.
    Object[] a = new Object[ size ];
    
    int j = 0;
    for ( Collection< ? > collection : allCollectionsOfCollections )
    {
      for ( Iterator< ? > i = collection.iterator( ); i.hasNext( ); ) {
        a[ j ] = i.next( );
        
        j++;
      } // for
      
    }
    
    return a;
  } // toArray

  /**
   * {@inheritDoc}
   * Copies all elements into the given array. If necessary a new array
   * is created. 
   * If there is space left in the array, a null value is inserted in the first cell
   * after the last element.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Object[] toArray( Object[] source ) {
    Object[] array= source;
    
    // size() is recomputed on each call, so the extents must not change while the copy runs.
    if ( source.length < size( ) ) {
      array = ( Object[] ) Array.newInstance( source.getClass( ).getComponentType( ),  size( ) ); 
    }
      
    int j = 0;
    for ( Iterator i = iterator( ); i.hasNext( ); ) {
      array[ j ] = i.next( );
      
      j++;
    } // for
    
    // As in Collection.toArray, the cell after the last element is set to null to mark the end.
    if ( array.length > size( ) ) {
      array[ size( ) ] = null;
    }
    
    return array;
  } // toArray

  /**
   * {@inheritDoc}
   * Tests for every element in the given collection.
   */
  @Override
  @SuppressWarnings("unchecked")
  public boolean containsAll( Collection c ) {
    // Works on a copy so that the argument is not modified; each element of this collection
    // removes one matching occurrence.
    Collection col = new ArrayList( c );
    
    // Remove all elements that are contained in this collection.
    for ( Iterator i = iterator( ); i.hasNext( ); ) {
      col.remove( i.next( ) );
    }
    
    if ( col.size( ) == 0 ) {
      return true;
    }
  
    return false;
  } // containsAll

  /**
   * {@inheritDoc}
   * Compares the elements of this collection and the given collection
   * in iteration order.
   */
  @Override
  public boolean equals( Object o ) {
    if ( o == this ) {
      return true;
    }
    if ( !( o instanceof Collection ) ) {
      return false;
    }

    Iterator e1 = iterator( );
    Iterator e2 =( ( Collection ) o ).iterator( );
  	// Elements are compared in iteration order, so this depends on the order of the proxies.
  	while ( e1.hasNext( ) && e2.hasNext( ) )
    {
  		Object o1 = e1.next( );
  		Object o2 = e2.next( );
  		if ( !( o1 == null ? o2 == null : o1.equals( o2 ) ) )
      {
  			return false;
  		}
  	}
  	return !( e1.hasNext( ) || e2.hasNext( ) );
  } // equals

  /**
   * Unsupported. Throws an UnsupportedOperationException.
   */
  @Override
  public boolean add( Object o ) {
    throw new UnsupportedOperationException( "Method add() not supported." );
  } // add

  /**
   * Unsupported. Throws an UnsupportedOperationException.
   */
  @Override
  public boolean remove( Object o ) {
    throw new UnsupportedOperationException( "Method remove() not supported." );
  }

  /**
   * Unsupported. Throws an UnsupportedOperationException.
   */
  @Override
  public boolean addAll( Collection c ) {
    throw new UnsupportedOperationException( "Method addAll() not supported." );
  }

  /**
   * Unsupported. Throws an UnsupportedOperationException.
   */
  @Override
  public boolean removeAll( Collection c ) {
    throw new UnsupportedOperationException( "Method removeAll() not supported." );
  }

  /**
   * Unsupported. Throws an UnsupportedOperationException.
   */
  @Override
  public boolean retainAll( Collection c ) {
    throw new UnsupportedOperationException( "Method retainAll() not supported." );
  }

  /**
   * Unsupported. Throws an UnsupportedOperationException.
   */
  @Override
  public void clear( ) {
    throw new UnsupportedOperationException( "Method clear() not supported." );
  }

  @Override
  public Spliterator spliterator()
  {
    // The size is unknown up front because the extents are only queried while iterating.
    return Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED);
  }

  /**
   * Walks the extents one after another, skipping empty ones.
   */
  private final class InnerIterator implements Iterator {
    
    private Iterator _iterator;
    private final Iterator _proxyIterator;
    
    public InnerIterator( ) {
      _iterator = null;
      _proxyIterator = _proxies.iterator( );
    }

    /**
     * {@inheritDoc}
     */
    @Override 
    public Object next( ) {
      if ( hasNext( ) ) {
        return _iterator.next( );
      }
        
      throw new NoSuchElementException( );
    } // next

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext( ) {
      // If an iterator exists and it delivers a next element, there is an element
      // for the current iterator.
      if ( _iterator != null && _iterator.hasNext( ) ) {
        return true;          
      }
        
      // If there is no iterator at the moment or the current iterator is unable to
      // deliver a next element, go through the proxies and return the first one
      // that gives an iterator that has a next element.
      // If there are no proxies left, there is no next element, too.
      do {
        if ( !_proxyIterator.hasNext( ) ) {
          return false;
        }
        
        RefClass proxy = ( RefClass ) _proxyIterator.next( );
      
        // Gets a fresh iterator for each extent, so changes made to that extent later in the walk
        // are reflected.
        _iterator = proxy.refAllOfClass( ).iterator( );
        
      } while ( !_iterator.hasNext( ) );
        
      return true;
    } // hasNext

    /**
     * Unsupported. Throws an UnsupportedOperationException.
     */
    @Override
    public void remove( ) {
      throw new UnsupportedOperationException( "Method remove() not supported." );
    }

  } // class InnerIterator

} // class MDFAllTypeCollection
