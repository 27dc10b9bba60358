package ru.jallezo.mdf.ext.event;

/**
 * Listener on the context mapping of an outermost package: which replacement context UUIDs
 * stand for an original context UUID (addMDFContextMappingChangedListener).
 */
public interface IMDFContextMappingChangedListener
{
	/**
	 * A mapping was added or removed.
	 */
	void contextMappingChanged(MDFContextMappingEvent event);
}
