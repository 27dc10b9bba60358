/*
 * Looks up localized text in a resource bundle named after this class. If the bundle can't be
 * loaded, it logs the failure and falls back to an empty bundle. A missing key logs a warning and
 * returns the key itself, and the varargs overload passes that text to MessageFormat as the
 * pattern.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	private static final ResourceBundle resourceBundle;
	static {
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(Messages.class.getName());
		}
		catch(final MissingResourceException e) {
			bundle = new ResourceBundle() {
				@Override
				protected Object handleGetObject(String __key) {
					return null;
				}
				@Override
				public Enumeration<String> getKeys() {
					return null;
				}
			};
			Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
		}
		resourceBundle = bundle;
	}

	private Messages() {
	}

	public static String getString(final String key) {
		try {
			return resourceBundle.getString(key);
		}
		catch(final MissingResourceException e) {
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
			// Returning the key gives callers a visible placeholder instead of an exception. With
			// the empty fallback bundle, every lookup ends here.
			return key;
		}
	}

	public static String getString(final String key, final Object... arguments) {
		return MessageFormat.format(getString(key), arguments);
	}
}
