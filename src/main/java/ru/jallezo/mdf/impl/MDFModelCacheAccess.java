/*
 * Wraps a random-access model cache for one outermost MDF package. It builds the artifact cache
 * access and its persistence when needed, loads models into it from a stream or from the cache
 * file, writes full models, change sets and extra model information, and releases it again. The
 * _randomAccessModelCache field is the shared state: loadModelCache, loadModelFromStream and
 * writeFullModel create it, while loadModelFromFile, writeModelChanges and getArtifactCacheAccess
 * require that it already exists. Write failures caught by the public writers go through
 * handleCacheWriteFailed, which tears the cache down and deletes its directory.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.log.handler.IThrowableProcessor;
import vellavex.mdf.dblayer.IModelInfo;
import vellavex.utilities.fileaccess.FileUtil;

import com.elredor.generalStore.model.MDFCacheWriteFailedException;
import com.elredor.generalStore.model.MDFIncompatibleModelCacheException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.modelcache.AdditionalInformationProvider;
import ru.jallezo.mdf.impl.modelcache.MDFArtifactCacheAccess;
import ru.jallezo.mdf.impl.modelcache.persistence.file.RamcFilePersistenceManager;
import ru.jallezo.mdf.impl.modelcache.streamreader.RandomAccessModelCacheStreamReader;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.modelcache.IArtifactCacheAccess;
import vi.mdf.nodsl.modeling.internal.modelcache.ICachePersistence;
import vi.mdf.nodsl.modeling.internal.modelcache.IMDFArtifactCacheAccess;
import vi.mdf.nodsl.modeling.internal.modelcache.IModelCacheAccess;
import vi.mdf.nodsl.modeling.internal.modelcache.IModelCacheReadStreamHook;
import vi.mdf.nodsl.modeling.internal.modelcache.ISanityCheckResultHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;
import vi.osgibridging.nodsl.base.IServiceBridgingReference;
import vi.osgibridging.nodsl.base.annotations.BridgingReference;
import vi.osgibridging.nodsl.base.facade.ServiceBridging;

/**
 * Give access to the model cache.
 */
public class MDFModelCacheAccess implements IModelCacheAccess
{
	/** A RandomAccessModelCache instance. */
	private MDFArtifactCacheAccess _randomAccessModelCache;

	/** the MDF outermost package the model cache belongs to */
	private MDFOutermostPackageImpl _outermost;
	
	/** Configuration (input values) for model cache handler */
	private ModelCacheConfiguration _configuration;

	
	/**
	 * Filled by ServiceBridging.bind in the constructor; get() may return null, which
	 * handleCacheWriteFailed checks before use.
	 */
	@BridgingReference
	private IServiceBridgingReference<IThrowableProcessor> _throwableProcessor;


	/**
	 * Creates a MDFModelCacheAccess instance for an outermost MDF package with model cache config information. 
	 * @param outermost the outermost instance for which to create a model cache 
	 * @param configuration configuration (representing input parameters) for a model cache handler
	 */
	public MDFModelCacheAccess(MDFOutermostPackageImpl outermost, ModelCacheConfiguration configuration )
	{
		// Binding injects the bridged references such as _throwableProcessor; close performs the
		// matching unbind.
		ServiceBridging.bind(this, MDFModelCacheAccess.class);
		
		_outermost = outermost;
		_configuration = configuration;
	}


	/**
	 * Requires a local copy of the cache, otherwise the field is reset to null and an
	 * MDFRuntimeException is thrown, leaving the instance in the no-cache state. Persistence is
	 * initialised before prepare checks the serialization format version and the outermost's
	 * serial version ID.
	 */
	public void loadModelCache( ISerializedModelInfoChecker<?> serializedModelInfoChecker ) throws MDFIncompatibleModelCacheException
	{
        _randomAccessModelCache = buildArtifactCacheAccess();

        if( !_randomAccessModelCache.hasLocalCopy() )
        {
        	_randomAccessModelCache = null;
        	throw new MDFRuntimeException( "No local RandomAccessModelCache found" ) ;
        }
        
        _randomAccessModelCache.getCachePersistence().init();

        prepareModelCache( serializedModelInfoChecker );
	}
	
	
	private void prepareModelCache( ISerializedModelInfoChecker<?> serializedModelInfoChecker ) throws MDFIncompatibleModelCacheException
	{
        try
        {
        	_randomAccessModelCache.prepare(
        		serializedModelInfoChecker,
        		MDFOutermostPackageImpl.getSerializationFormatVersion(),
        		_outermost.getSerialVersionID() );
        }
        catch( MDFIncompatibleModelCacheException e )
        {
        	// On an incompatible cache the access is closed and cleared before rethrowing, so a
        	// later loadModelFromStream or writeFullModel builds a fresh cache instead of reusing
        	// this one.
        	_randomAccessModelCache.close();
        	_randomAccessModelCache= null;
        	
        	throw e;
        }
	}
	
    
    
    
    /**
     * If a model cache already exists it get's completely replaced by the
     * loaded model.
     * If no cache exists, one is created.
     * @see ru.jallezo.mdf.ext.MDFOutermostPackage#loadModelFromStream(java.io.InputStream,
     *      org.eclipse.core.runtime.IProgressMonitor).
     */
    public void loadModelFromStream(InputStream inputStream, IProgressMonitor monitor) 
    {
        // Delegates with no read hook, no listeners and isForModelInitialize false.
        loadModelFromStream(inputStream, IModelCacheReadStreamHook.NONE, null, null, monitor, false);
    }    


    /**
     * Loads model from a stream and moves standard objects to the model cache.
     * @see ru.jallezo.mdf.ext.MDFOutermostPackage#loadModelFromStream(java.io.InputStream,
     *      org.eclipse.core.runtime.IProgressMonitor).
     */
    public void loadModelFromStream(InputStream inputStream, IModelCacheReadStreamHook mcReadStreamHook,
                                    IReadModelListener replaceProxiesByRamcProxyListener,
                                    IReadModelListener objectRamcStreamedListener,
                                    IProgressMonitor monitor,
                                    boolean isForModelInitialize)
    {
        try
        {
            // The cache is created and initialised lazily, so a stream load works on an instance
            // where loadModelCache was never called or failed.
            if (_randomAccessModelCache == null)
            {
                _randomAccessModelCache = buildArtifactCacheAccess();
                _randomAccessModelCache.getCachePersistence().init();
            }

            RandomAccessModelCacheStreamReader reader = new RandomAccessModelCacheStreamReader(
			    _randomAccessModelCache,
			    mcReadStreamHook, 
			    replaceProxiesByRamcProxyListener,
			    objectRamcStreamedListener );
            // The last argument tells the reader whether an object-streamed listener was supplied.
            reader.readFromStream(inputStream, monitor, isForModelInitialize, objectRamcStreamedListener != null);

            resolveAllProxiesIfEnabled();

            // Failures while writing the additional information are handled inside
            // writeAdditionalInformation; only an IOException from the reader reaches the catch
            // below, where it is logged and rethrown unchecked.
            writeAdditionalInformation();
        }
        catch (IOException e)
        {
            Log.logException("", e);
            throw new UncheckedIOException(e);
        }
    }


    /**
     * Loads the whole model cache file into the memory.
     * @param expectedModelUuid = UUID of the model expected in the cache.
     * @param progressMonitor = monitor to report progress to.
     */
    public void loadModelFromFile( String expectedModelUuid, IProgressMonitor progressMonitor)
    {
        // Unlike the stream load, this never creates a cache; it must already exist from
        // loadModelCache or an earlier write.
        assureModelCache();
        _randomAccessModelCache.readFullModel( expectedModelUuid, progressMonitor );
        resolveAllProxiesIfEnabled();
    }


	/**
	 * SneakyThrows lets any checked exception from closing the two scopes escape without being
	 * declared.
	 */
	@SneakyThrows
	private void resolveAllProxiesIfEnabled()
	{
		// Boolean.getBoolean reads a system property and is true only when it equals "true"
		// ignoring case, so resolving is off by default.
		if (Boolean.getBoolean("resolveRelationProxiesDuringLoad")) {
			// Authority management and dynamic loading are disabled for the whole loop and
			// restored in reverse order when the try-with-resources block exits; every object in
			// the XMI-ID map is cast to MDFObjectImpl.
			try (MDFAutoCloseable auto = _outermost.execWithAuthorityManagementDisabled();
					MDFAutoCloseable auto2 = _outermost.execWithDynamicLoadDisabled()) {
				for (MDFObject obj : _outermost.getXMIID2MDFObject().values())
					((MDFObjectImpl)obj).resolveAllRamcProxies();
			}
		}
	}
	
	
	/**
	 * Writes the model cache.
	 * Creates model cache if no cache exists
	 * @param serializationConfig 
	 */
	public void writeFullModel( SerializationConfiguration serializationConfig )
	{
	    // initialize model cache
		if ( _randomAccessModelCache == null )
		{
		    // Same lazy creation as in loadModelFromStream, so a full write can start a new cache.
		    _randomAccessModelCache = buildArtifactCacheAccess();
		    _randomAccessModelCache.getCachePersistence().init();
		}
		MDFSerializedModelInfo modelInfo = _outermost.getSerializedModelInfo( serializationConfig );
		try {
			_randomAccessModelCache.writeFullModel( modelInfo );
		}
		catch( IOException | UncheckedIOException e )
		{
			// Checked and unchecked IO errors lead to the same teardown of the cache.
			handleCacheWriteFailed( e );
		}
	}

	

	/**
	 * Writes the given model changes to the model cache.
	 * The model cache must already be initialized.
	 * @param modelChanges 
	 * @param serializationConfig 
	 */
	@SneakyThrows
	public void writeModelChanges( ModelChanges modelChanges, SerializationConfiguration serializationConfig )
	{
	    // This check sits outside the try, so a missing cache raises MDFRuntimeException rather
	    // than being treated as a write failure.
	    assureModelCache();
		MDFSerializedModelInfo modelInfo = _outermost.getSerializedModelInfo( serializationConfig );
		try
		{
			// The scope is disabled only for the write and is restored when the handle closes,
			// also when the write throws.
			try ( MDFAutoCloseable scopeHandle = _outermost.getMdfScopeHandler().execWithDisabledScope() )
			{
		    	_randomAccessModelCache.writeModelChanges( modelChanges, modelInfo );
			}
		}
		catch( IOException | RuntimeException exception )
		{
			// Any RuntimeException is caught here, broader than the other writers, so any failure
			// during the change write deletes the cache.
			handleCacheWriteFailed( exception );
		}
	}

	/**
	 * Writes the additional model information for the current model to the model cache.
	 */
	public void writeAdditionalInformation()
	{
		try {
			IModelInfo modelInfo = _outermost.getDB().getModelInfo();
			// A missing model info leads to a null UUID being passed on to the persistence.
			String modelUUID = modelInfo != null ? modelInfo.getModelUUID() : null;
			writeAdditionalInformation( modelUUID );
		}
		catch(  IOException | UncheckedIOException e)
		{
			handleCacheWriteFailed(e);
		}
	}

	private void writeAdditionalInformation( String modelUUID ) throws IOException
	{
		// In server mode no additional information is written.
		if( _randomAccessModelCache.isServerMode() ) return;
		
		_randomAccessModelCache.getCachePersistence().writeAllModelInformation(
				AdditionalInformationProvider.getAllAdditionalModelInformation(_outermost), modelUUID );
	}

	public void assureMappingsSaved()
	{
		try
		{
			// Requires an existing cache; the field is dereferenced without assureModelCache.
			_randomAccessModelCache.getCachePersistence().compressMappings(_outermost);
		}
		catch( IOException | UncheckedIOException e )
		{
			handleCacheWriteFailed(e);
		}
	}

	
	@Override
	public void close()
    {
    	// Clearing the field makes later assureModelCache calls fail instead of using the closed
    	// cache.
    	if (_randomAccessModelCache != null)
    	{
    		_randomAccessModelCache.close();
    		_randomAccessModelCache = null;
    	}
    	
    	ServiceBridging.unbind(this, MDFModelCacheAccess.class);
    }


	public boolean exists()
	{
		// Checks only the configured path, so it works before any cache is loaded.
		return IMDFArtifactCacheAccess.exists( _configuration.getPath() );
	}

		
    /**
     * Get the directory belonging to this MDF outermost package.
     * @return the directory of the model chache.
     */
    @Override
    public Path getModelCacheDirectory()
    {
        return _configuration.getPath();
    }


	public int getCachedElementSize() {
		return _randomAccessModelCache.getCachePersistence().getElementCount();
	}
	
	public IArtifactCacheAccess getArtifactCacheAccess()
	{
		assureModelCache();
	    return _randomAccessModelCache;
	}
	
	public boolean isTimesliceSupport() {
		// Timeslice support is taken directly from the configuration's server-mode flag.
		return _configuration.isServerMode();
	}
	
	public void executeSanityCheck( ISanityCheckResultHandler resultHandler )
	{
		_randomAccessModelCache.getCachePersistence().executeSanityCheck(resultHandler);
	}
	
	
	public void disableOrderedArtifactsCache()
	{
	    _randomAccessModelCache.getCachePersistence().disableOrderedArtifactsCache();
	}


	/**
	 * Clones this instance for the given other outermost package.
	 */
	public IModelCacheAccess createModelCacheAccessClone( IInternalMDFOutermostPackage otherOutermost )
	{
	    MDFArtifactCacheAccess ramcClone = _randomAccessModelCache.createCloneForOutermost( otherOutermost );

	    // The clone's configuration gets a persistence factory that hands back this instance's
	    // persistence object, so both handlers share one persistence.
	    ModelCacheConfiguration cloneConfig = _configuration.cachePersistenceFactory( (outermost, config) -> _randomAccessModelCache.getCachePersistence() );

	    MDFModelCacheAccess modelCacheHandlerClone = ((MDFOutermostPackageImpl)otherOutermost).initModelCacheAccess( cloneConfig );
	    // The handler built by initModelCacheAccess has its artifact access replaced by the clone
	    // made for the other outermost package.
	    modelCacheHandlerClone._randomAccessModelCache = ramcClone;
	    
	    return modelCacheHandlerClone;
	}
	
	
	//=====================================================================
	// Private


	private MDFArtifactCacheAccess buildArtifactCacheAccess()
	{
        ICachePersistence cachePersistence = buildCachePersistence();
        return MDFArtifactCacheAccess.build(_outermost, cachePersistence, _configuration.getPath(), _configuration.isServerMode() );
	}
	
	private ICachePersistence buildCachePersistence()
	{
		ICachePersistence cachePersistence = null;
		// A factory from the configuration takes precedence; without one the file-based
		// RamcFilePersistenceManager is used.
		if ( _configuration.getCachePersistenceFactory() != null )
		{
			cachePersistence = _configuration.getCachePersistenceFactory().buildCachePersistence( _outermost, _configuration );
		}
		else
		{
			cachePersistence = new RamcFilePersistenceManager( _outermost, _configuration );
		}
		return cachePersistence;
	}
	
    private void assureModelCache()
    {
        if (_randomAccessModelCache == null)
        {
            throw new MDFRuntimeException("RandomAccessModelCache not initialized");
        }    
    }


	public Map<String, Object> getPersistenceModelCacheInfos()
	{
		return _randomAccessModelCache.getCachePersistence().getModelCacheInfos();
	}

	
	private void handleCacheWriteFailed(Exception e)
	{
    	// The reason is always UNKNOWN, and the datastore name is null when the database has no
    	// login info.
    	MDFCacheWriteFailedException exception = new MDFCacheWriteFailedException(
      			  MDFCacheWriteFailedException.Reason.UNKNOWN,
      			  getDatastoreName(_outermost), 
      			  e);
    	
		Log.logException("could not write model cache", exception);

		// The directory path and the throwable processor are read before disableModelCacheAccess
		// so the finally block can still report the error and delete the directory.
		Path cacheDir = _randomAccessModelCache.getCachePersistence().getPath();
		
		// The persistence is marked inconsistent before access is disabled and before the
		// directory is deleted.
		_randomAccessModelCache.getCachePersistence().markInconsistent();
		
		IThrowableProcessor throwableProcessor = _throwableProcessor.get();
		
		try {
			_outermost.disableModelCacheAccess();
		} catch (UncheckedIOException ex) {
			// An UncheckedIOException from disabling access is only logged; the finally block
			// still runs.
			Log.logException("Error during deletion of model cache directory", ex);
		}
		finally {
			if (throwableProcessor != null) {
				// The processor receives the wrapped MDFCacheWriteFailedException, not the
				// original cause.
				throwableProcessor.handleThrowable(exception);
			}
			
			// Runs in every case, so a failed write always ends with the cache directory being
			// deleted.
			FileUtil.deleteDir(cacheDir.toFile());
		}
	}
	
	private static String getDatastoreName(MDFOutermostPackageImpl outermost)
	{
		// Returns null when the database carries no login info.
		if (outermost.getDB().getLoginInfo() != null)
			return outermost.getDB().getLoginInfo().getDataStoreName();
		return null;
	}
}
