package vi.mdf.nodsl.modeling.internal.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.ForeignOutermostProxyBuilder;
import vi.mdf.nodsl.modeling.internal.proxies.ISerializationProxyTypeProvider;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;
import vi.mdf.nodsl.modeling.internal.serialization.event.IWriteModelListener;

/**
 * The settings of one read or write of a model (binary file, stream or model cache): model UUID,
 * dynamic load and delta id written to the model header, the artifacts to save (all when null),
 * merging, reduced mode, the object flags to ignore, how proxies are written and made, and the
 * listeners to tell. Without the arguments of a constructor the options stay off and all status
 * flags are written.
 */
public class SerializationConfiguration implements ISerializationObjectStatusFlagConfiguration
{
	/** Proxy type written for every object when no provider is set. */
	private static final short DEFAULT_PROXY_TYPE = 2;

	/**
	 * Written to the model header; null when the no-argument constructor is used.
	 */
	private String _modelUUID;

	private boolean _dynamicLoadActive;

	private String _deltaId;

	private Collection<MDFObject> _artifactsToSave;

	private boolean _mergeModel;

	private boolean _reducedMode;

	private boolean _forceLoadingRichText;

	/**
	 * A bit mask; zero ignores no flags, so all status flags are written.
	 */
	private int _objectFlagsToIgnore;

	private boolean _saveOnlyDefaultStatusFlags;

	private ISerializationObjectFlagProvider _serializationObjectFlagProvider;

	private ISerializationProxyTypeProvider _proxyTypeProvider;

	private ForeignOutermostProxyBuilder _proxyCreator;

	/**
	 * On by default, unlike the other switches.
	 */
	private boolean _serializeProxies = true;

	private boolean _generateProxiesForMissingArtifacts;

	/**
	 * On by default, like serializing proxies.
	 */
	private boolean _restoreLastActiveScopeUUID = true;

	private final List<IReadModelListener> _readModelListeners = new ArrayList<>();

	private final List<IWriteModelListener> _writeModelListeners = new ArrayList<>();

	/**
	 * The model UUID, delta id and artifacts to save stay null, so the whole model is saved.
	 */
	public SerializationConfiguration()
	{
	}

	/**
	 * Sets the header values; all other options keep their defaults.
	 */
	public SerializationConfiguration(String modelUUID, boolean dynamicLoadActive, String deltaId)
	{
		_modelUUID = modelUUID;
		_dynamicLoadActive = dynamicLoadActive;
		_deltaId = deltaId;
	}

	public String getModelUUID()
	{
		return _modelUUID;
	}

	public boolean isDynamicLoadActive()
	{
		return _dynamicLoadActive;
	}

	public String getDeltaId()
	{
		return _deltaId;
	}

	/** The artifacts to save, or null to save the whole model. */
	public Collection<MDFObject> getArtifactsToSave()
	{
		return _artifactsToSave;
	}

	public void setArtifactsToSave(Collection<MDFObject> artifactsToSave)
	{
		// Kept as given, not copied, so later changes to the collection show here. Null means the
		// whole model.
		_artifactsToSave = artifactsToSave;
	}

	/** True when the read model is merged into the objects already there instead of added. */
	public boolean isMergeModel()
	{
		return _mergeModel;
	}

	public void setMergeModel(boolean mergeModel)
	{
		_mergeModel = mergeModel;
	}

	/** True to write only what is needed to read the artifacts to save back (no maps of the whole model). */
	public boolean isReducedMode()
	{
		return _reducedMode;
	}

	public void setReducedMode(boolean reducedMode)
	{
		_reducedMode = reducedMode;
	}

	/** True (the default) to write the proxies of the model with it. */
	public boolean isSerializeProxies()
	{
		return _serializeProxies;
	}

	public void setSerializeProxies(boolean serializeProxies)
	{
		_serializeProxies = serializeProxies;
	}

	/** True to write a proxy for every artifact that is not among the artifacts to save. */
	public boolean isGenerateProxiesForMissingArtifacts()
	{
		return _generateProxiesForMissingArtifacts;
	}

	public void setGenerateProxiesForMissingArtifacts(boolean generateProxiesForMissingArtifacts)
	{
		_generateProxiesForMissingArtifacts = generateProxiesForMissingArtifacts;
	}

	/** True (the default) to write the active scopes and to make them active again on reading. */
	public boolean isRestoreLastActiveScopeUUID()
	{
		return _restoreLastActiveScopeUUID;
	}

	public void setRestoreLastActiveScopeUUID(boolean restoreLastActiveScopeUUID)
	{
		_restoreLastActiveScopeUUID = restoreLastActiveScopeUUID;
	}

	/** True to load a rich text's content before writing it, so that the content goes with it. */
	public boolean isForceLoadingRichText()
	{
		return _forceLoadingRichText;
	}

	public void setForceLoadingRichText(boolean forceLoadingRichText)
	{
		_forceLoadingRichText = forceLoadingRichText;
	}

	@Override
	public int getObjectFlagsToIgnore()
	{
		return _objectFlagsToIgnore;
	}

	public void setObjectFlagsToIgnore(int objectFlagsToIgnore)
	{
		// Each set bit is a status flag that is not written.
		_objectFlagsToIgnore = objectFlagsToIgnore;
	}

	@Override
	public boolean isSaveOnlyDefaultStatusFlags()
	{
		return _saveOnlyDefaultStatusFlags;
	}

	public void setSaveOnlyDefaultStatusFlags(boolean saveOnlyDefaultStatusFlags)
	{
		_saveOnlyDefaultStatusFlags = saveOnlyDefaultStatusFlags;
	}

	@Override
	public ISerializationObjectFlagProvider getSerializationObjectFlagProvider()
	{
		return _serializationObjectFlagProvider;
	}

	public void setSerializationObjectFlagProvider(ISerializationObjectFlagProvider serializationObjectFlagProvider)
	{
		_serializationObjectFlagProvider = serializationObjectFlagProvider;
	}

	/** The proxy type provider; without one set, every object gets the same proxy type. */
	public ISerializationProxyTypeProvider getProxyTypeProvider()
	{
		// Created on first use and kept, so later calls return the same provider. Setting null
		// brings the default back on the next call.
		if (_proxyTypeProvider == null)
		{
			// Every object gets DEFAULT_PROXY_TYPE, whatever its kind.
			_proxyTypeProvider = object -> DEFAULT_PROXY_TYPE;
		}
		return _proxyTypeProvider;
	}

	public void setProxyTypeProvider(ISerializationProxyTypeProvider proxyTypeProvider)
	{
		_proxyTypeProvider = proxyTypeProvider;
	}

	/** The builder of the proxies made while reading, or null to make them by their proxy type. */
	public ForeignOutermostProxyBuilder getProxyCreator()
	{
		return _proxyCreator;
	}

	public void setProxyCreator(ForeignOutermostProxyBuilder proxyCreator)
	{
		_proxyCreator = proxyCreator;
	}

	public List<IReadModelListener> getReadModelListeners()
	{
		// Returns the list itself, not a copy.
		return _readModelListeners;
	}

	public void addReadModelListener(IReadModelListener readModelListener)
	{
		// There is no check for duplicates, so a listener added twice is in the list twice.
		_readModelListeners.add(readModelListener);
	}

	public Collection<IWriteModelListener> getWriteModelListener()
	{
		// Returns the list itself as a Collection, not a copy.
		return _writeModelListeners;
	}

	public void addWriteModelListener(IWriteModelListener writeModelListener)
	{
		_writeModelListeners.add(writeModelListener);
	}
}
