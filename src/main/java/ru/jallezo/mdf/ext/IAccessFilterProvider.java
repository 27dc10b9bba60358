package ru.jallezo.mdf.ext;

import com.elredor.generalStore.model.IPersistable;

import java.util.Set;

/**
 * Keeps the access filters of an outermost package and applies them.
 */
public interface IAccessFilterProvider
{
	/**
	 * @return false if one of the registered filters hides the element
	 */
	boolean isVisible(IPersistable element);

	/**
	 * @return the registered filters
	 */
	Set<IAccessFilter> getFilters();

	/**
	 * Once registered, a filter can make isVisible return false for an element that only this
	 * filter hides.
	 */
	void registerFilter(IAccessFilter filter);

	void deregisterFilter(IAccessFilter filter);
}
