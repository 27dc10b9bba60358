package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.log.Log;
import vellavex.utilities.timing.StopWatch;

import java.nio.file.Path;

import ru.jallezo.mdf.impl.modelcache.util.ModelCacheFileUtil;

/**
 * The purpose of this class is to keep the relevant objects together and the irrelevant ones (derived because of changes etc.) out of sight.
 * This calls the refactoring commands in RamcFilePersistenceManager.
 */
abstract class AbstractDefragManager implements IDefragManager {

  /**
   * The file handler is needed for queries and commands.
   */
  protected RamcFilePersistenceManager _persistenceManager;
  /**
   * Watch for defragmentation time analysis.
   */
  protected StopWatch _defragmentationTimer = new StopWatch(false, true);

  /**
   * A null manager is tolerated; printDefragmentationTime then logs nothing.
   */
  AbstractDefragManager(RamcFilePersistenceManager persistenceManager) {
    _persistenceManager = persistenceManager;
  }

  protected void printDefragmentationTime() {
    if (_persistenceManager != null) {
      Path cacheFile = _persistenceManager.getDataFile();
      String readableCacheFileInformation = ModelCacheFileUtil.getReadableCacheFileInformation(cacheFile);
      // Reports the accumulated timer value, so the timer must have been run before this is
      // called.
      Log.printInfoText("Defragmentation time of {0}: {1} ms", readableCacheFileInformation, _defragmentationTimer.getCompleteTime());
    }
  }
}
