package ru.jallezo.mdf.ext;

/**
 * Key of a subtree whose validation for a missing state is finished; the missing state
 * validator keeps such keys in a cache so that a finished subtree is not walked again.
 * Implementations must define equals and hashCode.
 */
public interface IFinishedModifiableStateSubtree
{
}
