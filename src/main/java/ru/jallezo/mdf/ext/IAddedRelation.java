package ru.jallezo.mdf.ext;

/**
 * A recorded relation change that added the target.
 */
public interface IAddedRelation extends IRelationChange
{
}
