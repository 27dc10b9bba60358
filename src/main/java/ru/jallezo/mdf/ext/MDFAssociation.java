package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefAssociation;

/**
 * An association of a generated metamodel.
 */
public interface MDFAssociation extends RefAssociation, MDFBaseObject
{
}
