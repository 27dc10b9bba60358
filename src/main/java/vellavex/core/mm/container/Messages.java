/*
 * Looks up strings from a resource bundle named after this class, and falls back to returning the
 * key itself. A failed bundle load is logged and replaced by an empty bundle, so every later
 * lookup takes the missing-key path and logs a warning naming the caller.
 */
package vellavex.core.mm.container;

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
		} catch (MissingResourceException e) {
			// The empty bundle answers null for every key, which makes ResourceBundle.getString
			// throw MissingResourceException.
			resourceBundle = new ResourceBundle() {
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
			StackTraceElement stackTraceElement = null;
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			if (stackTrace.length > 0) {
				// The loop starts at 1 to skip the getStackTrace frame and stops at the first
				// frame outside this class.
				for (int i = 1; i < stackTrace.length; i++) {
					stackTraceElement = stackTrace[i];
					if (!stackTraceElement.getClassName().equals(Messages.class.getCanonicalName())) {
						break;
					}
				}
			}
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName() + "\n\t" + stackTraceElement);
			return key;
		}
	}
	
	public static String getString(String key, Object... arguments) {
		// A missing key is formatted as the pattern itself: key "a{0}" with argument 5 yields
		// "a5".
		return MessageFormat.format(getString(key), arguments);
	}
}
