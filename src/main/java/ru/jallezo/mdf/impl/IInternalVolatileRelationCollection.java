package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Interne Methoden für die Verwaltung von umgekehrten, nichtpersistenten, temporären Objektbeziehungen.
 */
public interface IInternalVolatileRelationCollection<T extends MDFObject> {
    
    /**
     * Takes the related object itself; internalRemove accepts any Object and reports the outcome
     * as a boolean.
     */
    public void internalAdd(T realElement);
    
    public boolean internalRemove(Object realElement);
    
    /**
     * Gives the volatile relation collection belonging to anElement.
     */
    public IVolatileRelationCollection<MDFObject> getOppositeCollection(final MDFObject anElement);
    
    /**
     * @return Das Element, das an dieser Relationship-Teilnahme beteiligt ist und als Relation-Owner gilt.
     */
    public MDFObject getOwner();

}
