package ru.jallezo.mdf.ext;

/**
 * Told when a notifying access filter is registered or removed.
 */
public interface IAccessFilterChangedListener
{
	/**
	 * Gets the filter that was registered or removed; the call alone does not say which of the two
	 * happened.
	 */
	void onAccessFilterChanged(IAccessFilter filter);
}
