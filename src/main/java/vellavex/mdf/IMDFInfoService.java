package vellavex.mdf;

import java.util.Collection;

import vi.info.model.LogLevel;

/**
 * Service that shows messages with related objects in the info view.
 */
public interface IMDFInfoService {

	/**
	 * @param title       title of the entry
	 * @param columnTitle title of the column of the objects
	 * @param cells       the cells with the objects
	 */
	void postIntoInfoViewWithObject(String title, String columnTitle, Collection<?> cells, LogLevel level);
}
