/*
 * Returns externalized strings from the resource bundle named after this class, opened once when
 * the class is initialized. Looking up a key without an entry logs a warning and returns the key
 * itself instead of throwing, so callers still get readable text.
 */
package vellavex.mdf.mmregistry;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class to externalize strings
 */
public class Messages
{
	private static final ResourceBundle RESOURCE_BUNDLE;

	static
	{
		ResourceBundle resourceBundle = null;
		try
		{
			resourceBundle = ResourceBundle.getBundle(Messages.class.getName());
		}
		catch (MissingResourceException e)
		{
			// An empty bundle stands in, so every lookup falls back to the key.
			resourceBundle = new ResourceBundle()
			{
				@Override
				protected Object handleGetObject(String key)
				{
					return null;
				}

				@Override
				public Enumeration<String> getKeys()
				{
					return null;
				}
			};
			Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
		}
		RESOURCE_BUNDLE = resourceBundle;
	}

	private Messages()
	{
		//not intended to be instantiated
	}

	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
			return key;
		}
	}

	public static String getString(String key, Object... arguments)
	{
		// The text found, or the bare key when it is missing, is used as the MessageFormat
		// pattern: for example, the pattern "{0} failed" with the argument "load" gives "load
		// failed".
		return MessageFormat.format(getString(key), arguments);
	}
}
