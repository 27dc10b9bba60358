package ru.jallezo.mdf.impl.modelcache.index;

import java.io.IOException;
import java.util.Collection;

import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

/**
 * Index over cached model artifacts; collection-returning queries must never return null, while
 * the int and short lookups have no "not found" value.
 */
public interface IRamcIndex {

  /**
   * Implementations may do nothing here, as DummyIndex does.
   */
  void syncModel();

  /**
   * Throws IOException from persistence, so callers must handle write failures.
   */
  void write(int maxArtifactId) throws IOException;

  void writeModelChanges(ModelChanges modelChanges) throws IOException;

  /**
   * @return never null
   */
  Collection<String> getAllOfType(Collection<String> classifiers);

  /**
   * @return never null
   */
  Collection<String> getAllChildren(String uuid, boolean deepSearch);

  /**
   * @return never null
   */
  Collection<String> getDirectChildren(String uuid);

  /**
   * @param uuid never null
   * @return never null
   */
  Collection<String> getXmiidsForUuid(String uuid);

  /**
   * @return The meta class key of the meta class with the given hash.
   */
  short getMetaClassKey(int hash);

  /**
   * @return The identifier of the parent object.
   */
  int getParent(int objectId);

  /**
   * @return The hash of the UUID of the object. Use getXmiidsForUuid to resolve the matching xmiids.
   */
  int getUuidHash(int xmiId);

  /**
   * @return The hash of the versionId of the object.
   */
  int getVersionIdHash(int xmiId);
}
