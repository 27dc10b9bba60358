package ru.jallezo.mdf.ext;

/**
 * An access filter whose registration and removal are announced to the
 * {@link IAccessFilterChangedListener}s, because it changes what is visible.
 */
public interface INotifyingAccessFilter extends IAccessFilter
{
}
