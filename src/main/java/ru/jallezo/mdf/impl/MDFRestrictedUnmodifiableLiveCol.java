package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashSet;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class MDFRestrictedUnmodifiableLiveCol<T extends MDFObject> extends MDFUnmodifiableLiveCol<T>
{
	/**
	 * The replaceable setFactory decides which time-slice-aware set backs the collection.
	 */
	public static interface ITimeSliceSetProvider {
		<T> Set<T> createSet(IInternalMDFOutermostPackage outermostPkg, Class<T> elementClass,
				Collection<? extends T> col);
	};
	public static ITimeSliceSetProvider setFactory = new ITimeSliceSetProvider(){
		@Override
		public <T> Set<T> createSet(IInternalMDFOutermostPackage outermostPkg, Class<T> elementClass,
				Collection<? extends T> col) {
			return new TimeSliceSensitiveSet<T>(outermostPkg, new TimeSliceHashSet<T>(col, outermostPkg, elementClass));
		}
	};
	private final MDFOutermostPackage _outermost;

	public MDFRestrictedUnmodifiableLiveCol(final Collection<? extends T> col, final MDFOutermostPackageImpl outermost,
			final Class<T> cls)
	{
		super(false);
		_outermost = outermost;
		list = setFactory.createSet(outermost, cls, col);
	}

	@Override
	public Iterator<T> iterator()
	{
		if (!isAccessRestrictedList())
		{
			return super.iterator();
		}
		else
		{
			return new MDFRestrictedIteratorImpl(getInternalSet().iterator());
		}
	}

	@Override
	public boolean isEmpty()
	{
		// The size counts only accessible elements, so this is true when nothing is visible, even
		// if the set is not empty.
		if (!(this.size() == 0)) {
			return false;
		} else {
			return true;			
		}
	}

	@Override
	public int size()
	{
		return getRestrictedCollection().size();
	}

	protected boolean isAccessRestrictedList()
	{
		// optimization, if scope and access rights can't handle no list must be
		// created
		// if these preconditions are not given the rights and scope manager
		// handle all
		// objects as visible and there will no list created we search for
		if (!_outermost.getMdfScopeHandler().isScopeActive() && !_outermost.isRightsManagementActive())
		{
			return false;
		}
		return true;
	}

	/**
	 * An object must be in scope and readable, and must not be a legend artefact.
	 */
	protected boolean isObjectAccessible(final MDFObject object)
	{
		if (!object.mdfIsInScope())
		{
			return false;
		}
		if (!object.hasReadAccess())
		{
			return false;
		}
		if (object.mdfIsLegendArtefact())
		{
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object[] toArray()
	{
		if (!isAccessRestrictedList())
		{
			return super.toArray();
		}
		return getRestrictedCollection().toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object[] toArray(final Object[] a)
	{
		if (!isAccessRestrictedList())
		{
			return super.toArray(a);
		}
		return getRestrictedCollection().toArray(a);
	}

	public Collection<T> getCollection()
	{
		if (!isAccessRestrictedList())
		{
			// With no scope or rights active, the live collection itself is returned instead of a
			// snapshot.
			return this;
		}
		else
		{
			return getRestrictedCollection();
		}
	}

	@SuppressWarnings("unchecked")
	private Collection<T> getRestrictedCollection()
	{
		// optimization, if scope and access rights can't handle no list must be
		// created
		// if these preconditions are not given the rights and scope manager
		// handle all
		// objects as visible and there will no list created we search for
		if (isAccessRestrictedList() && !list.isEmpty())
		{
			List<T> restrictedList = null;
			for (final Iterator<T> iterator = (Iterator<T>) list.iterator(); iterator.hasNext();)
			{
				final T object = iterator.next();
				if (this.isObjectAccessible(object))
				{
					if (restrictedList == null)
					{
						restrictedList = new ArrayList<T>();
					}
					restrictedList.add(object);
				}
			}
			if (restrictedList == null)
			{
				return Collections.emptyList();
			}
			else
			{
				// only return restricted list if accessible objects were found
				// (since the size of the restricted list != size of the list
				// is
				// a pre requirement for this, an optimization was introduced
				// returning the list itself if the sizes are equal so that a
				// creation of a new list will be avoided if possible
				if (restrictedList.size() != list.size())
				{
					return restrictedList;
				}
			}
		}
		return list;
	}

	/**
	 * Filters lazily: it looks ahead to the next accessible element and buffers it until next()
	 * hands it out.
	 */
	private class MDFRestrictedIteratorImpl implements Iterator<T>
	{
		private T nextObject;
		private boolean nextObjectSet = false;
		private int nextIndex = 0;
		private Iterator<T> iterator;

		public MDFRestrictedIteratorImpl(final Iterator<T> iter)
		{
			// TODO possible optimisation: if scope/rightmanagement not active
			// iterate directly the list which is stored in delegate
			iterator = iter;
		}

		@Override
		public boolean hasNext()
		{
			if (nextObjectSet)
			{
				return true;
			}
			return setNextObject();

		}

		@Override
		public T next()
		{
			if (nextObjectSet || setNextObject())
			{
				nextIndex++;
				final T temp = nextObject;
				clearNextObject();
				return temp;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		private void clearNextObject()
		{
			nextObject = null;
			nextObjectSet = false;
		}

		private boolean setNextObject()
		{
			while (iterator.hasNext())
			{
				final T object = iterator.next();
				if (MDFRestrictedUnmodifiableLiveCol.this.isObjectAccessible(object))
				{
					nextObject = object;
					nextObjectSet = true;
					return true;
				}
			}
			return false;
		}
	}

}
