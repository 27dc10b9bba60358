package ru.jallezo.mdf.impl.modelcache.index;

import java.util.Collection;
import java.util.Collections;

import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

/**
 * This index returns empty collections or throws an {@link UnsupportedOperationException}.
 */
public class DummyIndex implements IRamcIndex {
  @Override
  public void syncModel() {
  }

  @Override
  public void write(int maxArtifactId) {
  }

  @Override
  public void writeModelChanges(ModelChanges modelChanges) {
  }

  @Override
  public Collection<String> getAllOfType(Collection<String> classifiers) {
    return Collections.emptySet();
  }

  /**
   * Unlike the type and xmiid lookups, this and every method below it throw instead of returning a
   * value, so a caller must not reach them.
   */
  @Override
  public Collection<String> getAllChildren(String uuid, boolean deepSearch) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<String> getDirectChildren(String uuid) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<String> getXmiidsForUuid(String uuid) {
    return Collections.emptySet();
  }

  @Override
  public short getMetaClassKey(int hash) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getParent(int objectId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getUuidHash(int objectId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getVersionIdHash(int objectId) {
    throw new UnsupportedOperationException();
  }
}
