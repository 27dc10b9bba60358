/*
 * Looks up text in the resource bundle named after this class and returns the key itself when an
 * entry is missing. If the bundle cannot be loaded, an empty bundle is used instead. The varargs
 * overload passes the looked-up text to MessageFormat with the given values.
 */
package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE;
	
	static {
		ResourceBundle resourceBundle = null;

		try { 
			resourceBundle = ResourceBundle.getBundle(Messages.class.getName()); 
		}
		catch (MissingResourceException e) { 
			 // Every lookup in this fallback bundle yields null, so getString throws
			 // MissingResourceException and returns the key unchanged.
			 resourceBundle =  new ResourceBundle() {
				@Override
				protected Object handleGetObject(String key) {
					return null;
				}
				
				@Override
				public Enumeration<String> getKeys() {
					return null;
				}
			};
			
			Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
		}
		
		RESOURCE_BUNDLE = resourceBundle;
	}

	private Messages() {
	}

	public static String getString(String key) {
		
		try {
			return RESOURCE_BUNDLE.getString(key); 
		} 
		catch (MissingResourceException e) {
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
		    
			return key;
		}
	}

	public static String getString(String key, Object... insertionValues) {
		return MessageFormat.format(getString(key), insertionValues);
	}
}
