package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * A state of the outermost package that was entered by an exec... call and is left again by
 * closing the entry, which restores the previous state.
 */
public interface IStateEntry extends MDFAutoCloseable
{
}
