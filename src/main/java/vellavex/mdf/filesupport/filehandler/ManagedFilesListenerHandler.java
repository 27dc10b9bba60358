package vellavex.mdf.filesupport.filehandler;

import vellavex.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Keeps the listeners that cache information about managed files and tells them about changes.
 */
public final class ManagedFilesListenerHandler
{
	/**
	 * Caches information about managed files.
	 */
	public interface IManagedFilesListener
	{
		void managedFilesChanged(ManagedFilesChangedEvent event);
	}

	/**
	 * One handler for the whole process. All listeners register on this instance.
	 */
	private static final ManagedFilesListenerHandler INSTANCE = new ManagedFilesListenerHandler();

	/**
	 * Copy-on-write, so listeners may be added or removed while a notification runs. The loop sees
	 * the list as it was when it started.
	 */
	private final List<IManagedFilesListener> _listeners = new CopyOnWriteArrayList<>();

	private ManagedFilesListenerHandler()
	{
	}

	public static ManagedFilesListenerHandler getInstance()
	{
		return INSTANCE;
	}

	public void addListener(final IManagedFilesListener listener)
	{
		// A listener added twice is told twice about every change.
		_listeners.add(listener);
	}

	public void removeListener(final IManagedFilesListener listener)
	{
		_listeners.remove(listener);
	}

	/**
	 * Tells the listeners to fill their caches for the given files; a failing listener is logged
	 * and the others are still told.
	 */
	public void notifyToFillCache(final List<MDFFile> files, final ManagedFilesChangedEvent.TYPE type)
	{
		final ManagedFilesChangedEvent event = new ManagedFilesChangedEvent(files, type);
		for (IManagedFilesListener listener : _listeners)
		{
			try
			{
				listener.managedFilesChanged(event);
			}
			catch (RuntimeException e)
			{
				Log.logException("managed files listener failed", e, new Object[0]);
			}
		}
	}
}
