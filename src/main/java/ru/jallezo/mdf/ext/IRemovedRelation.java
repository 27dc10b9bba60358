package ru.jallezo.mdf.ext;

/**
 * A recorded relation change that removed the target.
 */
public interface IRemovedRelation extends IRelationChange
{
}
