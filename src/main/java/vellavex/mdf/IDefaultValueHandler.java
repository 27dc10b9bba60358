package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Liefert die Vorgabewerte von Attributen, deren Wert nicht gesetzt ist.
 */
public interface IDefaultValueHandler {

	/**
	 * @return the default value of the attribute of the object, or null if there is none
	 */
	Object getDefaultValue(MDFObject object, String attributeName, Class<?> attributeType);

	/** Releases the resources of the handler; it is not used afterwards. */
	void dispose();
}
