/*
 * Decides whether a persistable element is visible by passing it to every registered access
 * filter, hiding it as soon as one filter returns null. Filtering can be switched off for the
 * current thread through an auto-closeable token that restores the previous state on close. Adding
 * or removing a notifying filter is reported to every registered listener.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.IPersistable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.IAccessFilter;
import ru.jallezo.mdf.ext.IAccessFilterChangedListener;
import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.INotifyingAccessFilter;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * The filter set is a copy-on-write set and the listener set a plain LinkedHashSet, both shared
 * across threads, while the enabled switch is per thread.
 */
public class AccessFilterProvider  implements IAccessFilterProvider {
    private Set<IAccessFilter>    _filters        = new CopyOnWriteArraySet<>();
    private Set<IAccessFilterChangedListener> _listeners = new LinkedHashSet<>();
    protected ThreadLocal<Boolean> _areFiltersEnabled = ThreadLocal.withInitial(()-> true);

    @Override
    public boolean isVisible(IPersistable aElement) {
        // With no filters, or with filtering disabled on this thread, every element counts as
        // visible.
        if (_filters.isEmpty() || Boolean.FALSE.equals(_areFiltersEnabled.get())) {
            return true;
        }
        for (IAccessFilter filter : _filters) {
            // The element must also be a RefObject, or this cast throws ClassCastException.
            if (filter.filter((RefObject) aElement) == null) {
                return false;
            }
        }
        return true;
    }

    public void registerFilter(IAccessFilter filter) {
        _filters.add(filter);
        if(filter instanceof INotifyingAccessFilter) {
            // Listeners run after the set has changed, and only for notifying filters; they are
            // called even if the filter was already present.
            _listeners.forEach(l -> l.onAccessFilterChanged(filter));
        }
    }

    public void deregisterFilter(IAccessFilter filter) {
        _filters.remove(filter);
        if(filter instanceof INotifyingAccessFilter) {
            _listeners.forEach(l -> l.onAccessFilterChanged(filter));
        }
    }

    public MDFAutoCloseable execWithAccessFiltersDisabled() {
        return new MDFAutoCloseable() {
            Boolean _orgState;
            {
                // Saving the prior state makes nested tokens restore correctly when closed in
                // reverse order: outer saves true, inner saves false, inner close gives false,
                // outer close gives true.
                _orgState = _areFiltersEnabled.get();
                _areFiltersEnabled.set(false);
            }
            @Override
            public void close() {
                _areFiltersEnabled.set(_orgState);
            }
        };
    }

    public void addListener(IAccessFilterChangedListener aFilterChangedListener) {
        _listeners.add(aFilterChangedListener);
    }

    public void removeListener(IAccessFilterChangedListener aFilterChangedListener) {
        _listeners.remove(aFilterChangedListener);
    }

    @Override
    public Set<IAccessFilter> getFilters() {
        // Callers get a read-only view of the live set, so later registrations show up in it.
        return Collections.unmodifiableSet(_filters);
    }
}
