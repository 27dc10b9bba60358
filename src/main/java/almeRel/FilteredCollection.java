/*
 * Presents the elements of a source collection that pass a filter, computing the result anew on
 * every read, while writes go straight to the source without filtering. Iteration is delegated to
 * FilteredIterator over the source iterator, and toArray builds on that iteration, so changes to
 * the source show up at once in size, contains and the arrays.
 */
package almeRel;

import com.elredor.generalStore.utilities.ICollectionFilter;
import com.elredor.generalStore.utilities.IEstimatedSizeCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This collection implementation acts as a view on a source collection that calculates its result dynamically
 * using a collection filter. Modifications are passed on to the source collection.
 * <p/>
 *
 *
 */
public class FilteredCollection <T_Element, T_Inner>  implements IEstimatedSizeCollection, Collection<T_Element> {
    private final ICollectionFilter filter;
    private final Collection<T_Inner> source;
    private Class<T_Element> elementClass;
    private Class<T_Inner> innerClass;

    public FilteredCollection(Class<T_Element> elementClass, Class<T_Inner> innerClass, Collection<T_Inner> source, ICollectionFilter filter) {
        this.source = source;
        this.filter = filter;
        this.elementClass = elementClass;
        this.innerClass = innerClass;
    }

    @Override
    public int size() {
        // Walks the whole source on each call, so size costs linear time; e.g. a source of 5
        // elements of which 2 pass gives 2.
        int s = 0;
        for (Object element : source) {
            if (filter.passes(element)) {
                s++;
            }
        }
        return s;
    }

    @Override
    public boolean isEmpty() {
        if (size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean contains(Object o) {
        // An element counts only if the source holds it and the filter accepts it, so an element
        // hidden by the filter reports false.
        if (source.contains(o) && filter.passes(o)) {
            return true;
        }
        return false;
    }

    @Override
    public Iterator<T_Element> iterator() {
        return new FilteredIterator<T_Element>(elementClass, source.iterator(), filter);
    }

    @Override
    public Object[] toArray() {
        // Sized to the source as an upper bound, since the filtered elements can never outnumber
        // it.
        List<Object> list = new ArrayList<Object>(source.size());

        for (Object element : this) {
            list.add(element);
        }

        return list.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        List<Object> list = new ArrayList<Object>(source.size());
        for (Object element : this) {
            list.add(element);
        }
        return list.toArray(a);
    }

    @Override
    public boolean add(T_Element object) {
        // The cast throws ClassCastException for an element of the wrong inner type; the added
        // element need not pass the filter and may then be invisible through this view.
        return source.add(innerClass.cast(object));
    }

    @Override
    public boolean remove(Object o) {
        return source.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return source.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T_Element> c) {
        boolean res = false;
        for (Object elem : c) {
            // OR-ing makes the result true when at least one add changed the source.
            res |= source.add(innerClass.cast(elem));
        }

        return res;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return source.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return source.retainAll(c);
    }

    @Override
    public void clear() {
        source.clear();
    }

    @Override
    public int getEstimatedSize() {
        // Reports the source's estimate or size and ignores the filter, so the value can exceed
        // the filtered count.
        if (source instanceof IEstimatedSizeCollection) {
            return ((IEstimatedSizeCollection) source).getEstimatedSize();
        }
        return source.size();
    }
}
