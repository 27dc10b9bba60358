package vi.mdf.nodsl.modeling.internal;

import java.nio.file.Path;

import vi.mdf.nodsl.modeling.internal.modelcache.ICachePersistence;

/**
 * Settings of the random-access model cache of an outermost package: its folder, whether it runs
 * in server mode (with time slices), and optionally a factory for the cache persistence (else the
 * file persistence is used). Unmodifiable; the setters give a changed copy.
 */
public final class ModelCacheConfiguration
{
	/** Builds the persistence of a model cache for an outermost package. */
	@FunctionalInterface
	public interface ICachePersistenceFactory
	{
		/**
		 * Receives the configuration it builds for, so it can read the folder and server mode from
		 * it.
		 */
		ICachePersistence buildCachePersistence(IInternalMDFOutermostPackage outermost, ModelCacheConfiguration config);
	}

	private final Path _path;

	private final boolean _serverMode;

	private final ICachePersistenceFactory _cachePersistenceFactory;

	/**
	 * Private: instances come only from client(...) and the copying setters below.
	 */
	private ModelCacheConfiguration(Path path, boolean serverMode, ICachePersistenceFactory cachePersistenceFactory)
	{
		_path = path;
		_serverMode = serverMode;
		_cachePersistenceFactory = cachePersistenceFactory;
	}

	/** The configuration of a client-side model cache in folder path. */
	public static ModelCacheConfiguration client(Path path)
	{
		// No factory here, so the file persistence is used until cachePersistenceFactory(...) sets
		// one.
		return new ModelCacheConfiguration(path, false, null);
	}

	/** This configuration with folder path. */
	public ModelCacheConfiguration path(Path path)
	{
		return new ModelCacheConfiguration(path, _serverMode, _cachePersistenceFactory);
	}

	/** This configuration with the given persistence factory. */
	public ModelCacheConfiguration cachePersistenceFactory(ICachePersistenceFactory factory)
	{
		return new ModelCacheConfiguration(_path, _serverMode, factory);
	}

	public Path getPath()
	{
		return _path;
	}

	/**
	 * client(...) sets false and the setters only copy it, so this is always false.
	 */
	public boolean isServerMode()
	{
		return _serverMode;
	}

	/** The persistence factory, or null for the default file persistence. */
	public ICachePersistenceFactory getCachePersistenceFactory()
	{
		return _cachePersistenceFactory;
	}

	@Override
	public String toString()
	{
		// The persistence factory is not part of the text.
		return "ModelCacheConfiguration [path=" + _path + ", serverMode=" + _serverMode + "]";
	}
}
