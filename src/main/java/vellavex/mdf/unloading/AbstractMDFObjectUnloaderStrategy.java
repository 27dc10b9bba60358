/*
 * Shared helper for unloader strategies that flags each given object as scheduled for remove, the
 * flag both strategies read afterwards.
 */
package vellavex.mdf.unloading;

import com.elredor.generalStore.model.GMDObject;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Abstract base class for implementations of {@link IMDFObjectUnloaderStrategy}.
 *
 */
public abstract class AbstractMDFObjectUnloaderStrategy implements IMDFObjectUnloaderStrategy {
	protected void markAsScheduledForRemove(final Collection<MDFObject> artifactsToUnload) {
		// Each element must be a GMDObject, or the cast throws ClassCastException.
		for (final MDFObject mdfObject : artifactsToUnload) {
			((GMDObject) mdfObject).setScheduledForRemove(true);
		}
	}
}
