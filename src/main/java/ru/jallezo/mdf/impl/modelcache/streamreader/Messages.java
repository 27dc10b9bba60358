/*
 * Looks up localized strings in a resource bundle named after this class and formats them with
 * MessageFormat. If the bundle cannot be loaded, an empty fallback bundle is used, so every lookup
 * falls back to its key.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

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
			// handleGetObject returns null for every key, so getString throws
			// MissingResourceException and the caller receives the key itself.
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
	}

	/**
	 * Returns a string from the resource file.
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
			// The key doubles as the text, so callers always get a non-null string.
			return key;
		}
	}

	public static String getString(String key, Object... arguments)
	{
		// A missing key is used as the pattern, so its placeholders are still filled with the
		// arguments.
		return MessageFormat.format(getString(key), arguments);
	}

}
