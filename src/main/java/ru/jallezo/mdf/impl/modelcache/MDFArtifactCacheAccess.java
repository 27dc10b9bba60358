/*
 * Gives an outermost package read and write access to its artifact cache by joining an
 * ICachePersistence, which stores the artifacts, with an IRamcIndex, which answers type, child,
 * subtree and uuid queries. The RamcConfig decides the mode. In server mode artifact reads do
 * nothing and no additional model information is stored. In client mode, scope data and invisible
 * artifacts are written with each model write and restored before a full read. Both write methods
 * go to the persistence first and to the index last, and close releases the persistence.
 */
package ru.jallezo.mdf.impl.modelcache;

import vellavex.mdf.scope.MDFScopeRoot;
import vellavex.utilities.collections.IntCollection;

import com.elredor.generalStore.model.MDFIncompatibleModelCacheException;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.modelcache.future.RamcIndex;
import ru.jallezo.mdf.impl.modelcache.index.DummyIndex;
import ru.jallezo.mdf.impl.modelcache.index.IRamcIndex;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.AdditionalModelInformation;
import vi.mdf.nodsl.modeling.internal.modelcache.ICachePersistence;
import vi.mdf.nodsl.modeling.internal.modelcache.IMDFArtifactCacheAccess;
import vi.mdf.nodsl.modeling.internal.modelcache.IReadArtifactFilter;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;
import vellavex.mdf.scope.MDFClientScopeHandler;

public class MDFArtifactCacheAccess implements IMDFArtifactCacheAccess, Closeable {

	protected MDFOutermostPackageImpl		_outermost;

	protected ICachePersistence					_modelArtifactCache;

	/**
	 * Chosen once in the constructor by createIndex: a DummyIndex when the whole scope is loaded,
	 * otherwise a RamcIndex in the configured folder.
	 */
	protected IRamcIndex							_index;

	/**
	 * Null until setReadArtifactsFilter is called; while null, readArtifacts passes the xmiids
	 * through unchanged.
	 */
	protected IReadArtifactFilter					_loadArtifactFilter;
	
	protected RamcConfig 							_config;

	/**
	 * Leaves every field null, so a subclass using it has to set them itself before any method
	 * here runs; close, for example, would throw NullPointerException on a null persistence.
	 */
	protected MDFArtifactCacheAccess() {

	}

	public MDFArtifactCacheAccess(MDFOutermostPackageImpl outermost, ICachePersistence modelArtifactCache, RamcConfig config) {
		_outermost = outermost;
		_config = config;
		_modelArtifactCache = modelArtifactCache;
		_index = createIndex(outermost, config);
	}

	@Override
	public void close() {
		_modelArtifactCache.close();
	}

	/**
	 * Reads the artifacts xmiids of the list from the MDFServer if this is the MDFClient Does nothing in the MDFServer.
	 * 
	 * @param xmiIds
	 *            the xmiids
	 */
	public void readArtifacts(Collection<String> xmiIds) {
		if (_config.isServerMode()) {
			return;
		}

		// The filter may change the given collection in place, so callers must pass a mutable
		// collection; readArtifact passes a mutable set holding its single xmiid.
		filterArtifactsToLoad(xmiIds);

		_modelArtifactCache.readArtifacts(xmiIds);
	}

	public void readArtifactByUuid(String uuid) {
		// The index may map one uuid to several xmiids; all of them go through readArtifacts, so
		// nothing is read in server mode and the load filter still applies.
		Collection<String> xmiidsForUuid = _index.getXmiidsForUuid(uuid);
		readArtifacts(xmiidsForUuid);
		
	}
	
	/**
	 * Lombok's SneakyThrows lets checked exceptions from the block leave without being wrapped.
	 */
	@SneakyThrows
    public void readFullModel(String expectedModelUUID, IProgressMonitor monitor) {
    	// Dynamic loading stays disabled for all threads until the handle is closed at the end of
    	// the block, also when the read throws. Model information is loaded first, so scope roots
    	// and no-read proxies already exist when the artifacts are read.
    	try (MDFAutoCloseable close = _outermost.execWithDynamicLoadDisabledForAllThreads()) {
    		loadModelInformation(expectedModelUUID);
    		
    		_modelArtifactCache.readFullModel(expectedModelUUID, monitor);
        } 
    }

	@SneakyThrows
	public void writeFullModel(MDFSerializedModelInfo serializedModelInfo) throws IOException {
		// Authority management is off for the whole write. The order is the artifacts, then in
		// client mode all additional model information keyed by the model uuid, then the index,
		// which is synced and then written with the highest artifact id the persistence reports
		// after the artifacts were written.
		try (MDFAutoCloseable close = _outermost.execWithAuthorityManagementDisabled()) {
			_modelArtifactCache.writeFullModel(serializedModelInfo);

			if (isClientMode()) {
				_modelArtifactCache.writeAllModelInformation(AdditionalInformationProvider.getAllAdditionalModelInformation(_outermost), serializedModelInfo.getModelUUID());
			}
						
			_index.syncModel();
			_index.write(_modelArtifactCache.getMaxArtifactId());
		}
	}

	/**
	 * The cast throws ClassCastException for any other IInternalMDFOutermostPackage
	 * implementation; the clone is built from this instance.
	 */
	public MDFArtifactCacheAccess createCloneForOutermost(IInternalMDFOutermostPackage outermost) {
		return new TempRandomAccessModelCache((MDFOutermostPackageImpl) outermost, this);
	}

	/**
	 * Unlike writeFullModel, this runs without disabling authority management, and in client mode
	 * it stores only the additional information derived from the given changes.
	 */
	public void writeModelChanges(ModelChanges modelChanges, MDFSerializedModelInfo serializedModelInfo) throws IOException {
		_modelArtifactCache.writeModelChanges(modelChanges, serializedModelInfo);
		
		if (isClientMode()) {	
			_modelArtifactCache.writeAllModelInformation(AdditionalInformationProvider.getAdditionalModelInformation(_outermost, modelChanges), serializedModelInfo.getModelUUID());
		}
		_index.writeModelChanges(modelChanges);
	}

	private void loadModelInformation(String expectedModelUUID) {
		if (isClientMode()) {
			AdditionalModelInformation modelInformation = _modelArtifactCache.readAllModelInformation(expectedModelUUID);
			
			// The cast requires the outermost's scope handler to be an MDFClientScopeHandler.
			MDFClientScopeHandler scopeHandler = (MDFClientScopeHandler) _outermost.getMdfScopeHandler();

			AdditionalModelInformation.ScopeInformation scopeInformation = modelInformation.getScopeInformation();
			scopeHandler.addAdditionalScopeRoots(scopeInformation.getAdditionalScopeRoots());
			scopeHandler.addTemporaryScopeRoots(modelInformation.getScopeInformation().getTemporaryScopeRoots());
			// The active scope roots are copied into a new HashSet before being handed to the
			// scope handler.
			scopeHandler.setLastActiveScopeXMIIDs(new HashSet<>(modelInformation.getScopeInformation().getActiveScopeRoots()));
			scopeHandler.setLastActiveAdditionalScopeRoots(modelInformation.getScopeInformation().getAdditionalScopeRoots());
			
			// A scope with a uuid that is not predefined is recreated from its active roots, each
			// wrapped as an MDFScopeRoot with a null first argument; with a null uuid or a
			// predefined scope, no scope is created.
			if (scopeInformation.getUuid() != null && !scopeInformation.isPredefined()) {
				Set<MDFScopeRoot> scopeArtifacts = scopeInformation.getActiveScopeRoots().stream().map(xmiid -> new MDFScopeRoot(null, xmiid)).collect(Collectors.toSet());
				scopeHandler.createScope(scopeInformation.getUuid(), null, scopeArtifacts);
			}

			Collection<String> invisibleArtifacts = modelInformation.getInvisibleArtifacts();
			// Each invisible artifact xmiid gets a proxy without read access.
			invisibleArtifacts.stream().forEach(xmiId -> _outermost.createNoReadAccessProxy(xmiId));
		}
	}

	private boolean isClientMode() {
		return !_config.isServerMode();
    }

	/**
	 * Filters the given collection of xmiids of the artifacts to load with the set artifacts filter
	 * 
	 * @param xmiIds
	 *            the artifact xmiids to load
	 */
	private void filterArtifactsToLoad(Collection<String> xmiIds) {
		if (_loadArtifactFilter == null) {
			return;
		}
		_loadArtifactFilter.filter(xmiIds);
	}

	public Collection<String> getAllOfType(Collection<String> typeNames) {
		return _index.getAllOfType(typeNames);
	}
	
    public Collection<String> getSubtree(String rootXmiId) {
	    return _index.getAllChildren(rootXmiId, true);
    }

	public Collection<String> getDirectChildren(String rootXmiId) {
		return _index.getDirectChildren(rootXmiId);
	}

	/**
	 * hasLocalCopy and exists give the same answer: whether the persistence reports itself as
	 * persisted.
	 */
	public boolean hasLocalCopy() {
	    return _modelArtifactCache.isPersisted();
    }

	/**
	 * Each call makes a new creator that shares this index, so the metadata it writes reflects the
	 * index state at the time of writing.
	 */
	public MetaDataCreator getMetaDataCreator(byte metaDataHint) {
		return new MetaDataCreator(metaDataHint, _index);
	}

	public void prepare(ISerializedModelInfoChecker<?> serializedModelInfoChecker, long formatVersion, long serialVersion) throws MDFIncompatibleModelCacheException {
		_modelArtifactCache.prepare(serializedModelInfoChecker, formatVersion, serialVersion);
	}

	public void setReadArtifactsFilter(IReadArtifactFilter loadArtifactsFilter) {
		_loadArtifactFilter = loadArtifactsFilter;
	}

	public boolean isServerMode() {
		return _config.isServerMode();
	}
	
	private static IRamcIndex createIndex(IInternalMDFOutermostPackage outermost, RamcConfig config) {
		// With the whole scope loaded, a DummyIndex is used; otherwise a RamcIndex under the
		// config folder is created and told whether it runs in server mode.
		if (config.isFullScopeLoaded()) {
			return new DummyIndex();
		} 
		
		return new RamcIndex(config.getFolder(), outermost, config.isServerMode());
	}

	/**
	 * The model cache of an outermost package keeps its index (hierarchy, types, uuids) beside the
	 * artifacts, so that artifacts can be found by subtree, type and uuid before they are loaded.
	 */
	public static MDFArtifactCacheAccess build(MDFOutermostPackageImpl outermost, ICachePersistence modelArtifactCache, Path path, boolean serverMode) {
		// The config here always has fullScopeLoaded set to false, so an instance built this way
		// always gets a RamcIndex.
		RamcConfig ramcConfig = new RamcConfig(path, serverMode, false);
		return new MDFArtifactCacheAccess(outermost, modelArtifactCache, ramcConfig);
	}

	public boolean exists() {
		return _modelArtifactCache.isPersisted();
	}

	public void readArtifact(String xmiId) {
		readArtifacts(new HashSet<>(Collections.singleton(xmiId)));
	}

	public ICachePersistence getCachePersistence() {
	    return _modelArtifactCache;
    }

	public IInternalMDFOutermostPackage getOutermostPackage() {
	    return _outermost;
    }

	public IntCollection getXMIIDsOfAllContainedArtifacts() {
	    return _modelArtifactCache.getXMIIDsOfAllContainedArtifacts();
    }

	
}
