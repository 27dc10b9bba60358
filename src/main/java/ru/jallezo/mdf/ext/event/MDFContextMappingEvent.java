package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

/**
 * A replacement context UUID was mapped to an original context UUID, or the mapping was
 * removed.
 */
public class MDFContextMappingEvent extends EventObject
{
	private static final long serialVersionUID = 6010360925791431254L;

	private final String _originalContextUUID;
	private final String _replacementUUID;
	private final boolean _added;

	/**
	 * @param source the outermost package or the undo action that changed the mapping
	 * @param originalContextUUID the original context
	 * @param replacementUUID the replacement context
	 * @param added true if the mapping was added, false if it was removed
	 */
	public MDFContextMappingEvent(Object source, String originalContextUUID, String replacementUUID, boolean added)
	{
		super(source);
		_originalContextUUID = originalContextUUID;
		_replacementUUID = replacementUUID;
		_added = added;
	}

	public String getOriginalContextUUID()
	{
		return _originalContextUUID;
	}

	public String getReplacementUUID()
	{
		return _replacementUUID;
	}

	public boolean isAdded()
	{
		return _added;
	}
}
