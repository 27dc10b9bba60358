package ru.jallezo.mdf.ext;

import java.util.Iterator;
import java.util.Set;

import ru.jallezo.mdf.impl.AbstractModificationLoggingCollection;

public class ModificationLoggingSet<E> extends AbstractModificationLoggingCollection<Set<E>,E> implements Set<E> {

    public ModificationLoggingSet(Set<E> wrappedSet, Set<E> original) {
        super(wrappedSet, original);
    }

    /**
     * Replays the logged changes on target in the order they were recorded, so an add followed by
     * a remove of the same element leaves it absent.
     */
    @Override
    public void applyModifications(Set<E> target) {
        Iterator iterator = _listModifications.iterator();
        while (iterator.hasNext()) {
            Modification ml = (Modification) iterator.next();
            switch (ml.getType()) {
                case ADD:
                    target.add((E) ml.getObject());
                    break;
                case REMOVE:
                    target.remove(ml.getObject());
                    break;
                case CLEAR:
                    target.clear();
                    break;
                default:
                    break;
            }
        }
    }

}
