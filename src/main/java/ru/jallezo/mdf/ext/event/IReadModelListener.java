package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Listener on reading a model: called for each artifact and each relation that the reader
 * creates.
 */
public interface IReadModelListener
{
	/**
	 * A relation was read.
	 *
	 * @param relationKey the relation
	 * @param sourceUuid the source artifact
	 * @param targetUuid the target artifact
	 * @param index the position of the target in the relation
	 */
	void relationCreated(String relationKey, String sourceUuid, String targetUuid, int index);

	/**
	 * An artifact was read.
	 */
	void artifactCreated(MDFObject mdfObject);
}
