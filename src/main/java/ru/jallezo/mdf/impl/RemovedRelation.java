/*
 * Represents a relation removal as an index and a target, both handed to the
 * AbstractRelationChange constructor.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IRemovedRelation;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * Stores a removed relation.
 */
public class RemovedRelation extends AbstractRelationChange implements IRemovedRelation {

    public RemovedRelation(int index, MDFObjectWrapper target) {
        super(index, target);
    }

}
