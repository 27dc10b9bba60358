package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Liefert Vorgabewerte fuer Features, die ein Metamodell fuer ein Outermost-Package bereitstellt.
 */
public interface IDefaultValueHandler {

	/** The default value of the feature of the target, or null if there is none. */
	Object getDefaultValue(MDFObject target, String feature, Class<?> featureType);

	/** Releases what the handler holds; it is not used afterwards. */
	void dispose();
}
