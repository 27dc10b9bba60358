package ru.jallezo.mdf.ext.event;

import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.utilities.Pair;

/**
 * Listener on the artifacts that a container sync touched only in their context, and on the
 * artifacts moved inside their context.
 */
public interface MDFSyncContextOnlyListener
{
	/**
	 * @param artifacts the artifacts whose context alone was synchronized
	 */
	void contextOnlySyncOccurred(List<MDFObject> artifacts);

	/**
	 * @param moved the artifacts moved in their context, each with its new parent
	 */
	void moveInContext(List<Pair<MDFObject, MDFObject>> moved);
}
