package vi.mdf.nodsl.modeling.util.undo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.jallezo.mdf.ext.undo.IMDFUndoManagerProvider;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;

/**
 * Finds the undo manager of a model by its context id, for the undoable collections
 * ({@link MDFUndoableHashSet}). A model registers the provider of its undo manager under its
 * context id; without one, changes are not recorded for undo.
 */
public final class MDFUndoableHashMap
{
	/**
	 * Concurrent, since models may register and look up from several threads. Null ids or
	 * providers are not accepted.
	 */
	private static final Map<String, IMDFUndoManagerProvider> UNDO_MANAGER_PROVIDERS = new ConcurrentHashMap<>();

	private MDFUndoableHashMap()
	{
	}

	/** Registers the undo manager provider of the model with that context id. */
	public static void registerUndoManagerProvider(String contextId, IMDFUndoManagerProvider provider)
	{
		// A second registration for the same id replaces the first.
		UNDO_MANAGER_PROVIDERS.put(contextId, provider);
	}

	/** Removes the registration for that context id. */
	public static void deregisterUndoManagerProvider(String contextId)
	{
		UNDO_MANAGER_PROVIDERS.remove(contextId);
	}

	/** Gives the undo manager registered for a context id, or null if there is none. */
	public static class ContextIDMDFUndoManagerProvider implements IMDFUndoManagerProvider
	{
		private final String _contextId;

		public ContextIDMDFUndoManagerProvider(String contextId)
		{
			_contextId = contextId;
		}

		@Override
		public MDFUndoManager getUndoManager()
		{
			// Checked first because ConcurrentHashMap.get throws on a null key.
			if (_contextId == null)
			{
				return null;
			}
			// The lookup runs on each call, so a registration made after the set was built is
			// still used.
			IMDFUndoManagerProvider provider = UNDO_MANAGER_PROVIDERS.get(_contextId);
			return provider != null ? provider.getUndoManager() : null;
		}
	}
}
