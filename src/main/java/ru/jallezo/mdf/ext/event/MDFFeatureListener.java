package ru.jallezo.mdf.ext.event;

/**
 * Listener on the changes of model objects: creation, removal and changes of their features.
 * Register it at the outermost package (addMDFFeatureListener).
 */
public interface MDFFeatureListener
{
	/**
	 * An object was created.
	 */
	void created(MDFFeatureEvent event);

	/**
	 * An object was removed.
	 */
	void removed(MDFFeatureEvent event);

	/**
	 * An attribute or a relation of an object changed.
	 */
	void propertyChanged(MDFFeatureEvent event);
}
