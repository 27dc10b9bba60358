/*
 * Looks up message text in a resource bundle named after this class and, when the bundle or a key
 * is missing, logs it and falls back to the key itself; the varargs overload fills the found
 * pattern with MessageFormat.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages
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
			// This bundle answers null for every key, so ResourceBundle.getString throws
			// MissingResourceException and getString below returns the key.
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
			Log
				.logException(new StringBuilder("unable to open resource bundle ").append(Messages.class.getName()).toString(), e);
		}
		RESOURCE_BUNDLE = resourceBundle;
	}

	private Messages()
	{
		// no instances expected
	}

	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			Log.warning(new StringBuilder("missing entry for key \"").append(key).append("\" in resource bundle ")
				.append(Messages.class.getName()).toString());
			return key;
		}
	}

	public static String getString(String key, Object... arguments)
	{
		// A missing key becomes the pattern, so "a.b" with any arguments still formats to "a.b".
		return MessageFormat.format(getString(key), arguments);
	}
}
