/*
 * Marks a relation change as an addition, passing the new cardinality and wrapped object to
 * AbstractRelationChange.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IAddedRelation;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

public class AddedRelation extends AbstractRelationChange implements IAddedRelation {
    public AddedRelation(int newCardinality, MDFObjectWrapper mdfObject) {
        super(newCardinality, mdfObject);
    }
}
