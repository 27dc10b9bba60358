/*
 * Settings read while a chunk is written: the object-flag and proxy-type providers given at
 * construction, a mask of flags to ignore, and switches for saving only default status flags and
 * for writing missing proxies. The flag-related getters fulfil the
 * ISerializationObjectStatusFlagConfiguration contract. Apart from the two providers, each setting
 * starts at zero or false until its setter is called.
 */
package ru.jallezo.mdf.impl.serialization;

import vi.mdf.nodsl.modeling.internal.proxies.ISerializationProxyTypeProvider;
import vi.mdf.nodsl.modeling.internal.serialization.ISerializationObjectFlagProvider;
import vi.mdf.nodsl.modeling.internal.serialization.ISerializationObjectStatusFlagConfiguration;

@SuppressWarnings("restriction")
public class MDFChunkSerializationWriterConfiguration implements ISerializationObjectStatusFlagConfiguration {

    private ISerializationProxyTypeProvider _proxyTypeProvider;
    private ISerializationObjectFlagProvider _serializationFlagProvider;
    /**
     * Returned through the interface getter getObjectFlagsToIgnore, though its setter is named
     * setFlagsToIgnore.
     */
    private int _flagsToIgnore;
	private boolean _saveOnlyDefaultStatusFlags;
	private boolean _writeMissingProxies = false;

	/**
	 * Both providers are stored as given with no null check, and no setter replaces them later.
	 */
	public MDFChunkSerializationWriterConfiguration(ISerializationObjectFlagProvider serializationFlagProvider, ISerializationProxyTypeProvider proxyTypeProvider) {
        _serializationFlagProvider = serializationFlagProvider;
        _proxyTypeProvider = proxyTypeProvider;
    }

    @Override
    public int getObjectFlagsToIgnore() {
        return _flagsToIgnore;
    }

    /**
     * @param flagsToIgnore the flagsToIgnore to set
     */
    public void setFlagsToIgnore(int flagsToIgnore) {
        _flagsToIgnore = flagsToIgnore;
    }

    public ISerializationProxyTypeProvider getProxyTypeProvider() {
        return _proxyTypeProvider;
    }

    /**
     * @return the serializationFlagProvider
     */
    @Override
    public ISerializationObjectFlagProvider getSerializationObjectFlagProvider() {
        return _serializationFlagProvider;
    }

	/**
	 * @return the _saveOnlyDefaultStatusFlags
	 */
	@Override
	public boolean isSaveOnlyDefaultStatusFlags() {
		return _saveOnlyDefaultStatusFlags;
	}

	/**
	 * @param saveOnlyDefaultStatusFlags the _saveOnlyDefaultStatusFlags to set
	 */
	public void setSaveOnlyDefaultStatusFlags(boolean saveOnlyDefaultStatusFlags) {
		_saveOnlyDefaultStatusFlags = saveOnlyDefaultStatusFlags;
	}

	/**
	 * @return the writeMissingProxies
	 */
	public boolean isWriteMissingProxies() {
		return _writeMissingProxies;
	}

	/**
	 * @param writeMissingProxies the writeMissingProxies to set
	 */
	public void setWriteMissingProxies(boolean writeMissingProxies) {
		_writeMissingProxies = writeMissingProxies;
	}
}
