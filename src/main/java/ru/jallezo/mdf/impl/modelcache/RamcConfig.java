/*
 * Holds the cache folder and two mode flags; MDFArtifactCacheAccess reads serverMode to choose
 * client or server behaviour and fullScopeLoaded to choose a DummyIndex over a RamcIndex.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.nio.file.Path;

public class RamcConfig 
{
	private Path _folder;
	private boolean _serverMode;
	private boolean _fullScopeLoaded;

	public RamcConfig(Path path, boolean serverMode, boolean fullScopeLoaded) {
		_folder = path;
		_serverMode = serverMode;
		_fullScopeLoaded = fullScopeLoaded;
	}

	/**
	 * @return whether the full scope is loaded
	 */
	public boolean isFullScopeLoaded() {
		return _fullScopeLoaded;
	}
	
	public boolean isServerMode() {
		return _serverMode;
	}
	
	/**
	 * @return the folder
	 */
	public Path getFolder() {
		return _folder;
	}
	
	
}
