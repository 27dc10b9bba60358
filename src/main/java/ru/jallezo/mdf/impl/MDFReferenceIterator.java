/*
 * Filters a collection of MDF references, yielding only those whose relation info passes at least
 * one test enabled in an environment built from the given kinds. The constructor builds that
 * environment and prefetches the first match. Each next() returns the held match and then searches
 * for the following one, so hasNext() only checks whether a match is held. Removal is not
 * supported.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

@Deprecated
public class MDFReferenceIterator implements Iterator<MDFReference>
{
	private final Iterator<MDFReference> _internalIterator;
	/**
	 * Holds the prefetched match; null means the source is exhausted.
	 */
	private MDFReference _nextReference;
	private final MDFReferenceIteratorEnvironment _referenceIteratorEnvironment;
	
	
	
	public MDFReferenceIterator(Collection<MDFReference> mdfReferences, EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds)
	{
		_internalIterator = mdfReferences.iterator();
		
		_referenceIteratorEnvironment = MDFReferenceIteratorEnvironment.create(referenceIteratorKinds);
		
		// Prefetching here lets hasNext answer without touching the underlying iterator.
		findNext();
	}
	

	/**
	 * Consumes source references until one passes a test. Tests run in the order below and the
	 * first passing one returns, so a reference matching several enabled flags is still yielded
	 * once.
	 */
	private void findNext()
	{
		MDFReference nextReference;
		
		while (_internalIterator.hasNext())
		{
			nextReference = _internalIterator.next();
			
			if (_referenceIteratorEnvironment._handleAll)
			{
				// all references
				_nextReference = nextReference;
				return;
			}
			if (_referenceIteratorEnvironment._handleCompositeChildren && nextReference.getRelationInfo().isToSourceIsComposite())
			{
				// composite children
				_nextReference = nextReference;
				return;
			}
			if (_referenceIteratorEnvironment._handleCompositeParent && nextReference.getRelationInfo().isToTargetIsComposite())
			{
				// composite parent
				_nextReference = nextReference;
				return;
			}
			if (_referenceIteratorEnvironment._handleTypeOf && nextReference.getRelationInfo().isToTargetIsTypeOf())
			{
				// type reference
				_nextReference = nextReference;
				return;
			}
			if (_referenceIteratorEnvironment._handleInstanceOf && nextReference.getRelationInfo().isToSourceIsTypeOf())
			{
				// instance reference
				_nextReference = nextReference;
				return;
			}
			// Accepts any reference that is composite in neither direction, whether or not it is
			// also a type-of relation.
			if (_referenceIteratorEnvironment._handleAllAssociations)
			{
				if (!nextReference.getRelationInfo().isToSourceIsComposite() && !nextReference.getRelationInfo().isToTargetIsComposite())
				{
					// association, but no composite relation
					_nextReference = nextReference;
					return;
				}
			}
			
			if (_referenceIteratorEnvironment._handleStructureSync)
			{
				if (nextReference.getRelationInfo().isStructureSyncRelation())
				{
					// structure sync
					_nextReference = nextReference;
					return;
				}
			}
		}
		
		// Reached only when the source runs out; clearing the slot makes hasNext report false.
		_nextReference = null;
	}
	

	@Override
	public boolean hasNext()
	{
		if (_nextReference != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public MDFReference next()
	{
		if (_nextReference == null)
		{
			throw new NoSuchElementException();
		}
		
		MDFReference result = _nextReference;
		
		// Advancing before returning ensures the held reference is never handed out twice.
		findNext();
		
		return result;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

}
