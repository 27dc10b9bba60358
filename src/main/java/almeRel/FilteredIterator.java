/*
 * Walks a source iterator and yields only elements that pass the filter, cast to the element
 * class. hasNext reads ahead and keeps the first passing element in pending, and next hands that
 * element out before pulling further from the source.
 */
package almeRel;

import com.elredor.generalStore.utilities.ICollectionFilter;

import java.util.Iterator;

public class FilteredIterator<T_Element> implements Iterator<T_Element> {
    private final Iterator<?> sourceIterator;
    private Object pending = null;                              /* has next stored here */
    private final ICollectionFilter filter;
    private Class<T_Element> elementClass;

    public FilteredIterator(Class<T_Element> elementClass, Iterator<?> sourceIterator, ICollectionFilter filter) {
        this.sourceIterator = sourceIterator;
        this.filter = filter;
        this.elementClass = elementClass;
    }

    @Override
    public boolean hasNext() {
        // A stored element is rechecked against the filter, so a repeated hasNext call does not
        // advance the source.
        if (pending != null && filter.passes(pending)) {
            return true;
        }
        while (sourceIterator.hasNext()) {
            pending = sourceIterator.next();
            if (filter.passes(pending)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public T_Element next() {
        T_Element result = null;

        if (pending != null) {
            Object pendingObject = pending;
            // Clearing pending before returning keeps the same element from being handed out
            // twice.
            pending = null;                                   /* we mark pending as consumed, no matter if filtered or not    */
            if (filter.passes(pendingObject)) {
                result = elementClass.cast(pendingObject);
            }
        }
        // Without a prior hasNext, next scans the source itself for the first passing element; if
        // none is left the result stays null.
        if (result == null) {
            while (sourceIterator.hasNext()) {
                Object elem = sourceIterator.next();
                if (filter.passes(elem)) {
                    result = elementClass.cast(elem);
                    break;          /*consume result                               */
                }
            }
        }
        return result;
    }

    @Override
    public void remove() {
        sourceIterator.remove();
    }
}
