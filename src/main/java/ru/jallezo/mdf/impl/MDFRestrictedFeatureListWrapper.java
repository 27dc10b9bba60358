/*
 * Filters a feature list so that callers see and change only what the owner's scope and access
 * rights allow. When elements can be hidden, size, get, indexOf and isEmpty count only visible
 * elements, and positions given by callers are translated into positions in the complete
 * underlying list. toArray builds fresh arrays from which hidden entries and foreign proxies are
 * removed. Writes first check write access on the owner for the role, per element where one is
 * given, and then either throw GUnauthorizedModelAccessException or do nothing.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.MDFNoReadAccessProxy;

import com.elredor.generalStore.model.GUnauthorizedModelAccessException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

/**
 * Wrapper um eine Feature-Liste, der die Elemente nach Scope und Zugriffsrechten filtert und bei schreibenden
 * Operationen die Schreibrechte prüft ({@link GUnauthorizedModelAccessException}).
 * <p/>
 * Anmerkungen:
 * <ul>
 * <li>Teilw. sind Elemente aus dieser Liste unsichtbar.
 * </ul>
 */
@Deprecated
@ReferencedByCodeGenerator(since = "?")
public class MDFRestrictedFeatureListWrapper extends MDFFeatureListWrapper
{
	/**
	 * Konstruktor für den MDFRestrictedFeatureListWrapper.
	 * 
	 */
	@ReferencedByCodeGenerator(since="10.5.0")
	public MDFRestrictedFeatureListWrapper(final MDFObjectImpl featuredObject, final MDFRelationInfo relationInfo)
	{
		super(featuredObject, relationInfo);
	}

	/**
	 * Kapselt die übergebene Liste als Delegate.
	 * 
	 */
	protected MDFRestrictedFeatureListWrapper(final MDFObjectImpl featuredObject,
		final MDFRelationInfo relationInfo,
		final IModificationCountProvidable<Object> unmanagedList)
	{
		// Marks the wrapper as attached and makes the given list the delegate, so all later reads
		// and writes go through that list.
		super(featuredObject, relationInfo);
		setDetached(false);
		_delegate = unmanagedList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void add(final int index, final Object element)
	{
		resolveProxies();
		// Without hidden elements the index is passed through unchanged; otherwise the insert
		// happens only with write access for the element, and without it the call returns with
		// nothing added and no exception, unlike add(Object).
		if (!considerInvisibleProxies())
		{
			super.add(index, element);
			return;
		}

		if (_owner.hasWriteAccess(getRoleName(), element))
		{
			// A positive visible index is translated into a raw position, while index 0 is used as
			// is, so the element lands at the very front, before any leading hidden elements.
			if (index > 0)
			{
				super.add(getIndexInCompleteList(index), element);
			}
			else
			{
				super.add(index, element);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean add(final Object o)
	{
		resolveProxies();
		if (!isAccessRestrictedList())
		{
			return super.add(o);
		}
		if (_owner.hasWriteAccess(getRoleName(), o))
		{
			return super.add(o);
		}
		throw new GUnauthorizedModelAccessException(_owner);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean addAll(final Collection c)
	{
		resolveProxies();
		if (!isAccessRestrictedList())
		{
			return super.addAll(c);
		}

		// Unlike addAll(int, Collection), a denied batch throws instead of returning false.
		if (checkCollectionForWriteAccess(c))
		{
			return super.addAll(c);
		}
		throw new GUnauthorizedModelAccessException(_owner);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean addAll(final int index, final Collection c)
	{
		resolveProxies();

		if (!isAccessRestrictedList())
		{
			return super.addAll(index, c);
		}
		else
		{
			// A denied batch returns false without throwing and adds nothing.
			if (checkCollectionForWriteAccess(c))
			{
				// The visible index is mapped to the complete list whenever elements may be hidden,
				// as in add(int, Object).
				if (considerInvisibleProxies() && index > 0)
				{
					return super.addAll(getIndexInCompleteList(index), c);
				}
				else
				{
					return super.addAll(index, c);
				}
			}
			return false;
		}
	}

	@Override
	public void clear()
	{
		resolveProxies();

		if (!isAccessRestrictedList())
		{
			super.clear();
			return;
		}
		// Clearing needs write access to the whole role; without it the call returns and the list
		// keeps its elements.
		if (_owner.hasWriteAccess(getRoleName()))
		{
			super.clear();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void internalAdd(final Object o)
	{
		resolveProxies();
		if (!isAccessRestrictedList())
		{
			super.internalAdd(o);
			return;
		}
		if (_owner.hasWriteAccess(getRoleName(), o))
		{
			super.internalAdd(o);
			return;
		}
		throw new GUnauthorizedModelAccessException(_owner);
	}

	@Override
	public void internalRemove(final Object o)
	{
		resolveProxies();
		if (!isAccessRestrictedList())
		{
			super.internalRemove(o);
			return;
		}
		if (_owner.hasWriteAccess(getRoleName(), o))
		{
			super.internalRemove(o);
			return;
		}
		throw new GUnauthorizedModelAccessException(_owner);
	}

	@Override
	public Object remove(final int index)
	{
		resolveProxies();

		// The caller's index counts visible elements, so it is mapped before removal; without role
		// write access nothing is removed and null is returned.
		if (!considerInvisibleProxies())
		{
			return super.remove(index);
		}
		if (_owner.hasWriteAccess(getRoleName()))
		{
			return super.remove(getIndexInCompleteList(index));
		}
		return null;
	}

	@Override
	public boolean remove(final Object o)
	{
		resolveProxies();

		// The access check depends on considerInvisibleProxies, so it is skipped while the
		// outermost package unloads or merges.
		if (!considerInvisibleProxies())
		{
			return super.remove(o);
		}
		if (_owner.hasWriteAccess(getRoleName(), o))
		{
			return super.remove(o);
		}
		throw new GUnauthorizedModelAccessException(_owner);
	}

	@Override
	public boolean removeAll(final Collection c)
	{
		resolveProxies();

		if (!considerInvisibleProxies())
		{
			return super.removeAll(c);
		}
		if (checkCollectionForWriteAccess(c))
		{
			return super.removeAll(c);
		}
		throw new GUnauthorizedModelAccessException(_owner);
	}

	@Override
	public boolean batchRemove(final Set<?> c)
	{
		resolveProxies();

		if (!considerInvisibleProxies())
		{
			return super.batchRemove(c);
		}
		if (checkCollectionForWriteAccess(c))
		{
			return super.batchRemove(c);
		}
		throw new GUnauthorizedModelAccessException(_owner);
	}

	@Override
	public boolean retainAll(@SuppressWarnings("unused")
	final Collection c)
	{
		resolveProxies();

		if (!isAccessRestrictedList())
		{
			return super.retainAll(c);
		}
		// Without role write access the list is left unchanged and false is returned.
		if (_owner.hasWriteAccess(getRoleName()))
		{
			return super.retainAll(c);
		}
		return false;
	}

	@Override
	public Object set(@SuppressWarnings("unused")
	final int index, @SuppressWarnings("unused")
	final Object element)
	{
		// Positional replacement is not offered; every call throws.
		throw new UnsupportedOperationException("set at specific index ist not supported");
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean contains(final Object o)
	{
		resolveProxies();
		// An element the caller may not see is reported as absent even when it is stored.
		if (!isObjectAccessible(o))
		{
			return false;
		}
		return super.contains(o);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean containsAll(final Collection c)
	{
		resolveProxies();

		if (!isAccessRestrictedList())
		{
			return super.containsAll(c);
		}
		if (!_owner.hasReadAccess(getRoleName()))
		{
			return false;
		}
		// Each element goes through this class's contains, so a single hidden element makes the
		// result false; an empty collection yields true once read access is confirmed.
		checkNotNull(c);
		for (final Iterator<?> e = c.iterator(); e.hasNext();)
		{
			if (!contains(e.next()))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public Object get(final int index)
	{
		// An unreadable role yields null rather than an exception.
		if (!_owner.hasReadAccess(getRoleName()))
		{
			return null;
		}
		resolveProxies();
		checkInBounds(index);
		// The visible index is mapped after checkInBounds; for example, with raw [A, h, B] and h
		// hidden, get(1) maps to raw position 2 and returns B.
		int modifiedIndex = index;
		if (considerInvisibleProxies())
		{
			modifiedIndex = getIndexInCompleteList(index);
		}

		return super.get(modifiedIndex);
	}

	@Override
	public int indexOf(final Object o)
	{
		if (o == null)
		{
			return -1;
		}
		resolveProxies();

		if (!considerInvisibleProxies())
		{
			return super.indexOf(o);
		}

		if (!_owner.hasReadAccess(getRoleName()))
		{
			return -1;
		}

		// Only visible elements before the match are counted, so the result is a visible index
		// usable with get; for example, with [A, h, B] and h hidden, indexOf(B) returns 1.
		int i = 0;
		for (final Object object : internalGetList())
		{
			if (o.equals(object))
			{
				return i;
			}
			if (isObjectVisible(object))
			{
				i++;
			}
		}
		return -1;
	}

	private boolean considerInvisibleProxies()
	{
		// Mapping and filtering are needed only when rights or scope are active or the list holds
		// invisible proxies, and they are switched off while the outermost package unloads or
		// merges, so in those phases indices and sizes refer to the complete list.
		if (!(isAccessRestrictedList() || hasInvisibleProxies())
			|| ((IInternalMDFOutermostPackage) getOutermostPackage()).isInUnload()
			|| ((IInternalMDFOutermostPackage) getOutermostPackage()).isMerging())
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean isEmpty()
	{
		final Collection list = internalGetList();
		// An empty underlying list is empty for every caller, so this check runs before the
		// read-access lookup.
		if (list.isEmpty())
		{
			return true;
		}
		if (!_owner.hasReadAccess(getRoleName()))
		{
			return true;
		}
		resolveProxies();

		if (list.isEmpty())
		{
			return true;
		}

		// Otherwise the list counts as empty when none of its elements is visible.
		for (final Object object : list)
		{
			if (isObjectVisible(object))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public int lastIndexOf(final Object o)
	{
		return indexOf(o);
	}

	@Override
	public Iterator iterator()
	{
		resolveProxies();

		// An empty iterator is returned when nothing is stored, or when rights or scope are active
		// and the role is unreadable.
		if (isUnmanagedListEmpty() || (isAccessRestrictedList() && !_owner.hasReadAccess(getRoleName())))
		{
			return Collections.emptyList().iterator();
		}
		return super.iterator();
	}

	@Override
	public ListIterator listIterator()
	{
		resolveProxies();

		if (isAccessRestrictedList() && !_owner.hasReadAccess(getRoleName()))
		{
			return Collections.emptyList().listIterator();
		}
		return super.listIterator();
	}

	@Override
	public ListIterator listIterator(@SuppressWarnings("unused")
	final int index)
	{
		resolveProxies();

		// Positional list iterators are refused whenever rights management is active; an active
		// scope alone does not block them.
		if (_owner.mdfGetOutermostPackage().isRightsManagementActive())
		{
			throw new UnsupportedOperationException();
		}

		return super.listIterator(index);
	}

	@Override
	public List subList(@SuppressWarnings("unused")
	final int fromIndex, @SuppressWarnings("unused")
	final int toIndex)
	{
		// Sublists are refused under the same condition as listIterator(int).
		if (_owner.mdfGetOutermostPackage().isRightsManagementActive())
		{
			throw new UnsupportedOperationException();
		}

		resolveProxies();

		return super.subList(fromIndex, toIndex);
	}

	@Override
	public int size()
	{
		if (!_owner.hasReadAccess(getRoleName()))
		{
			return 0;
		}

		resolveProxies();

		// Without hidden elements the raw size is returned; otherwise every element is tested,
		// which costs a full pass.
		if (!considerInvisibleProxies())
		{
			return getSizeOfUnmanagedList();
		}
		else
		{
			int size = 0;
			final Collection<?> list = internalGetList();

			for (final Object object : list)
			{
				if (isObjectVisible(object))
				{
					size++;
				}
			}
			return size;
		}
	}
	
	@Override
	public Spliterator spliterator()
	{
		resolveProxies();
		if (!_owner.hasReadAccess(getRoleName())) {
			return Spliterators.emptySpliterator();
		} else {
		    // When filtering or proxies may apply, the spliterator wraps iterator() with an
		    // unknown size, so it yields exactly what iteration yields; otherwise it is sized from
		    // this list.
		    if(isAccessRestrictedList() || hasProxies()) {
		    	return Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED);
		    } else {
		    	return Spliterators.spliterator(this, Spliterator.ORDERED); 
		    }
		    
		}
	}

	private void resolveProxies()
	{
		// bewusst leer
	}

	@Override
	public Object[] toArray()
	{
		resolveProxies();

		// Without rights or scope, MDFNoReadAccessProxy entries are dropped from the loaded list
		// and foreign proxies are resolved. Under restrictions, an unreadable role gives an empty
		// array. Otherwise, when proxies are present and ensureProxysLoaded succeeds, the
		// accessible elements go through getMDFObjectProxyFreeList; in every other case, foreign
		// outermost proxies among them are resolved.
		if (!isAccessRestrictedList())
		{
			return getMDFNotVisibleObjectProxyFreeList(getLoadedList()).toArray();
		}
		else
		{
			if (!_owner.hasReadAccess(getRoleName()))
			{
				return Collections.emptyList().toArray();
			}
			else
			{
				if (hasProxies())
				{
					if (ensureProxysLoaded())
					{
						return getMDFObjectProxyFreeList(getRestrictedList()).toArray();
					}
				}
				return getForeignOutermostProxyFreeList().toArray();
			}
		}
	}

	@Override
	public Object[] toArray(@SuppressWarnings("unused")
	final Object[] a)
	{
		resolveProxies();

		// Selects elements the same way as toArray(); only the array allocation follows the
		// Collection.toArray(Object[]) rules.
		if (!isAccessRestrictedList())
		{
			return getMDFNotVisibleObjectProxyFreeList(getLoadedList()).toArray(a);

		}
		else
		{
			if (!_owner.hasReadAccess(getRoleName()))
			{
				return Collections.emptyList().toArray(a);
			}
			else
			{
				if (hasProxies())
				{
					if (ensureProxysLoaded())
					{
						return getMDFObjectProxyFreeList(getRestrictedList()).toArray(a);
					}
				}
				return getForeignOutermostProxyFreeList().toArray(a);
			}
		}
	}

	private Collection<?> getForeignOutermostProxyFreeList()
	{
		// Greife durch auf die echten Objekte hinter den Proxies und
		// generiere eine neue Liste
		if (((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).hasForeignOutermostProxySupport())
		{
			final Collection<?> collection = getRestrictedList();
			final List<Object> result = new ArrayList<>(collection.size());
			for (Object element : collection)
			{
				element = resolveForeignOutermostProxy(element);
				// Entries whose proxy resolves to null are left out, so the result can be shorter
				// than the restricted list.
				if (element != null)
				{
					result.add(element);
				}
			}

			return result;
		}
		return getRestrictedList();
	}

	private int getIndexInCompleteList(final int index)
	{
		// Index hinter dem Listenende bleibt unverändert
		if (getSizeOfUnmanagedList() <= index)
		{
			return index;
		}

		// Walks the complete list counting visible elements and stops at the element that pushes
		// the count above index, returning that element's raw position. If too few elements are
		// visible, the loop ends and the list size is returned, which means append. Example: raw
		// [A, h, B, C] with h hidden and index 1 stops at B (count 2) and returns 2, so an insert
		// lands between h and B.
		int visibleObjectsIndex = 0;
		int i = 0;
		for (; i < getSizeOfUnmanagedList(); i++)
		{
			final Object object = getFromUnmanagedList(i);
			if (isObjectVisible(object))
			{
				visibleObjectsIndex++;
				if (visibleObjectsIndex > index)
				{
					break;
				}
			}
		}

		return i;
	}

	private Collection getRestrictedList()
	{
		// optimization, if scope and access rights can't handle no list must be created
		// if these preconditions are not given the rights and scope manager handle all
		// objects as visible and there will no list created we search for
		final Collection list = internalGetList();
		boolean proxyResolved = false;
		if (isAccessRestrictedList() && !list.isEmpty())
		{
			List<Object> restrictedList = null;
			for (Object object : list)
			{
				if (isObjectAccessible(object))
				{
					if (restrictedList == null)
					{
						restrictedList = new ArrayList<>();
					}
					if (object instanceof ForeignOutermostProxy)
					{
						// An accessible foreign proxy is replaced by its target; proxyResolved
						// then forces the new list to be returned even when nothing was filtered
						// out, because the original still holds the proxy.
						object = ((ForeignOutermostProxy) object).getForeignObject();
						proxyResolved = true;
					}
					restrictedList.add(object);
				}
			}
			// When no element is accessible, the shared immutable empty list is returned.
			if (restrictedList == null)
			{
				return Collections.EMPTY_LIST;
			}
			else
			{
				// only return restricted list if accessible objects were found
				// (since the size of the restricted list != size of the list is
				// a pre requirement for this, an optimization was introduced
				// returning the list itself if the sizes are equal so that a
				// creation of a new list will be avoided if possible
				if (!(restrictedList.size() == list.size() && !proxyResolved))
				{
					return restrictedList;
				}
			}
		}
		return list;
	}

	@Override
	protected boolean isAccessRestrictedList()
	{
		// optimization, if scope and access rights can't handle no list must be created
		// if these preconditions are not given the rights and scope manager handle all
		// objects as visible and there will no list created we search for
		if (isScopeActive() || isRightsManagementActive())
		{
			return true;
		}
		return false;
	}

	@Override
	protected boolean isRightsManagementActive()
	{
		return _owner.repository.isRightsManagementActive();
	}

	private boolean isScopeActive()
	{
		return _owner.repository.getMdfScopeHandler().isScopeActive();
	}

	@Override
	protected void canBeElementRemoved(final Object element, final int index)
	{
		super.canBeElementRemoved(element, index);
		// After the superclass checks, and only for roles with an opposite side, the element must
		// grant the owner write access on that opposite role; if it does not, the exception names
		// both roles.
		if (isAccessRestrictedList() && getOppositeRoleName() != null)
		{
			if (element instanceof MDFObjectImpl)
			{
				if (!((MDFObjectImpl) element).hasWriteAccess(getOppositeRoleName(), _owner))
				{
					throw new GUnauthorizedModelAccessException((MDFObject) element,
						getRoleName(),
						getOppositeRoleName(),
						_owner);
				}
			}
		}
	}

	@Override
	protected void canBeElementRemoved(final Object element)
	{
		canBeElementRemoved(element, -1);
	}

	@Override
	protected void canBeElementAdded(final Object element)
	{
		canBeElementAdded(element, -1, true);
	}

	@Override
	protected void canBeElementAdded(final Object element, final int index, final boolean checkUpperBound)
	{
		super.canBeElementAdded(element, index, checkUpperBound);
		// Applies the same opposite-role write check as canBeElementRemoved, this time for
		// additions.
		if (isAccessRestrictedList() && getOppositeRoleName() != null)
		{
			if (element instanceof MDFObjectImpl)
			{
				if (!((InternalMDFObject) element).hasWriteAccess(getOppositeRoleName(), _owner))
				{
					throw new GUnauthorizedModelAccessException((MDFObject) element,
						getRoleName(),
						getOppositeRoleName(),
						_owner);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected final List getMDFNotVisibleObjectProxyFreeList(final List list)
	{
		// Builds a new list in which MDFNoReadAccessProxy entries are dropped and foreign
		// outermost proxies are replaced by their resolution; proxies that resolve to null are
		// left out.
		final List<Object> result = new ArrayList<>(list.size());

		for (Object element : list)
		{
			if (element instanceof MDFNoReadAccessProxy)
			{
				continue;
			}
			element = resolveForeignOutermostProxy(element);
			if (element != null)
			{
				result.add(element);
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	private boolean checkCollectionForWriteAccess(final Collection<?> collection)
	{
		// Role-wide write access allows the whole collection at once; only without it is each
		// element checked, and one unwritable element rejects the batch. An empty collection
		// always passes.
		if (!_owner.hasWriteAccess(getRoleName()))
		{
			for (final Object object : collection)
			{
				if (!_owner.hasWriteAccess(getRoleName(), object))
				{
					return false;
				}
			}
		}
		return true;
	}
}
