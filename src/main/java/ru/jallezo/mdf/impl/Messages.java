/*
 * Loads the resource bundle named after this class once, at class initialization. If it is
 * missing, the failure is logged and an empty bundle is used instead; looking up any key in it
 * throws MissingResourceException. getString catches that exception, logs a warning and returns
 * the key itself, so callers always get a string. The formatting overload runs MessageFormat on
 * whatever text that lookup returned.
 */
package ru.jallezo.mdf.impl;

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
			//fallback implementation to access to be able to retrieve keys
			resourceBundle = new ResourceBundle() 
			{
				@Override
				protected Object handleGetObject(final String key) { return null; }

				@Override
				public Enumeration<String> getKeys() { return null; }
			};
			
			Log.logException("unable to open resource bundle "+Messages.class.getName(), e);
		}

		RESOURCE_BUNDLE = resourceBundle;
	}

	private Messages() 
	{
		//not intended to be instantiated
	}

	public static String getString(final String key) 
	{
		try 
		{
			return RESOURCE_BUNDLE.getString(key);
		} 
		catch (MissingResourceException e) 
		{
			Log.warning("missing entry for key \""+key+"\" in resource bundle "+Messages.class.getName());			
			return key;
		}
	}

	public static String getString(final String key, final Object ... arguments)
	{
		// For a missing key, the key itself becomes the pattern, so any placeholders in it are
		// still filled from the arguments.
		return MessageFormat.format(getString(key), arguments);
	}

}
