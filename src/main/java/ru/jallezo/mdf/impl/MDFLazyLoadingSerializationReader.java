package ru.jallezo.mdf.impl;

import vellavex.mdf.DummyProxy;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.ObjectStatusFlagsUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Reads relations written by MDFLazyLoadingSerializationWriter; the field order read here must
 * match what that writer emits.
 */
public class MDFLazyLoadingSerializationReader extends MDFDefaultSerializationReader {

  
  public MDFLazyLoadingSerializationReader(final SerializationEnvironment serializationEnvironment,
      final ObjectInputStream objectInputStream, final MDFOutermostPackageImpl outermostPackage, final IProgressMonitor monitor) {
    super(serializationEnvironment, objectInputStream, outermostPackage, monitor);
  }

  @Override
  public MDFRestrictedFeatureListWrapper readMultiRelation(final MDFObjectImpl source, final MDFRelationInfo relationInfo,
      final int collectionID, final int oppositeCollectionID) throws IOException {
    // Layout per relation: a present flag, a contains-proxies flag, a count, then that many int
    // object IDs. A false present flag yields null.
    if (_objectInputStream.readBoolean()) {
      final boolean containsProxies = _objectInputStream.readBoolean();
      final int numberOfRelatedArtifacts = _objectInputStream.readInt();

      /*
       * If the model has to be merged, the read relations are merged into the existing relation list.
       */
      if (_serializationEnviroment.getConfiguration().isMergeModel()) {
        return mergeMultipleRelations(numberOfRelatedArtifacts, source, relationInfo, containsProxies);
      }
      /*
       * If we are in the normal loading mode, see if the relations contains any relations at all.
       */
      else if (numberOfRelatedArtifacts > 0 || containsProxies) {

        IModificationCountProvidable<Object> internalList = null;
        // Lists below MDFListImpl.SWITCH_THRESHOLD get a plain array list; larger ones are wrapped
        // in the cached variant, and setSwitched records which one was chosen.
        final boolean useUncachedList = numberOfRelatedArtifacts < MDFListImpl.SWITCH_THRESHOLD;
        if (useUncachedList)
          internalList = new MDFUnmanagedArrayList<Object>(numberOfRelatedArtifacts);
        else {
          internalList = new MDFUnmanagedCachedArrayList<Object>(new MDFUnmanagedArrayList<Object>(numberOfRelatedArtifacts));
        }

        final MDFRestrictedFeatureListWrapper restrictedList = new MDFRestrictedFeatureListWrapper(source,
            relationInfo.isToSourceIsTypeOf(), collectionID, relationInfo.getName(), oppositeCollectionID,
            relationInfo.getOppositeRoleName(), true, relationInfo.isToSourceIsComposite(), internalList);
        restrictedList.setSwitched(!useUncachedList);

        /*
         * Read the related object ids
         */
        for (int i = 0; i < numberOfRelatedArtifacts; ++i) {
          // sync with the monitor to allow cancellation
          checkMonitor();

          // isProxy is constant false, so every entry is read as an int ID; the proxy branch
          // consumes nothing from the stream.
          final boolean isProxy = false; //no proxies possible right now
          Object object = null;
          if (isProxy) {
            final short proxyIdentifier = _objectInputStream.readShort();
            final String uuid = _objectInputStream.readUTF();
            final String xmiId = _objectInputStream.readUTF();
            object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiId);

            if (object == null) {
              object = _outermostPackage.getProxy(xmiId);
              if (object == null) {
                object = buildProxy(proxyIdentifier, uuid, xmiId);
              }
            }
          } else {
            object = _serializationEnviroment.getObjectForID(_objectInputStream.readInt());
          }
          internalList.add(object);
          restrictedList.updateProxyFlags(object);
        }
        /*
         * If the original stream contained at least one proxy, and we are not running in _merge model mode.
         * we add a dummy proxy
         */
        if (containsProxies) {
          // The count excludes proxies, so a single DummyProxy marker stands in for all of them
          // regardless of how many there were.
          internalList.add(DummyProxy.INSTANCE);
        }
        restrictedList.setHasProxies(containsProxies);
        return restrictedList;
      }
    }
    return null;
  }

  /**
   * Merges incoming targets into the relation list already present on source instead of building a
   * new one; the stream entries are still consumed by the helpers.
   */
  private MDFRestrictedFeatureListWrapper mergeMultipleRelations(final int numberOfFutureRelationTargets, final MDFObject source,
      final MDFRelationInfo relationInfo, final boolean containsProxies) throws IOException {

    final MDFRestrictedFeatureListWrapper mdfFeatureList = (MDFRestrictedFeatureListWrapper) source.mdfGetValue(relationInfo
        .getName());
    mdfFeatureList.setDetached(false);
    /*
     * If we don't have any incoming relations or proxies, we just return the list at this point
     */
    if (!containsProxies && numberOfFutureRelationTargets <= 0) {
      return mdfFeatureList;
    }
    /*
     * Otherwise we need an unmanaged list to work with
     */
    mdfFeatureList.ensureUnmanagedListExist();
    if (relationInfo.isToTargetOrderRelevant()) {
      mergeOrderedRelation(mdfFeatureList, numberOfFutureRelationTargets, containsProxies);
    } else {
      mergeUnorderedRelation(mdfFeatureList, numberOfFutureRelationTargets, containsProxies);
    }
    return mdfFeatureList;

  }

  private void mergeUnorderedRelation(final MDFRestrictedFeatureListWrapper mdfFeatureList,
      final int numberOfFutureRelationTargets, final boolean containsProxies) throws IOException {

    // Captured before adding, since the proxy marker is only inserted when the list held nothing
    // before the merge.
    final boolean wasEmpty = mdfFeatureList.getDelegate().isEmpty();

    // Snapshot of the existing targets; later targets are checked against it, so duplicates within
    // the incoming stream itself are not filtered.
    final Collection<Object> currentObjects = new HashSet<Object>(mdfFeatureList.internalGetList());

    for (int i = 0; i < numberOfFutureRelationTargets; ++i) {

      final Object futureObject = readRelationTarget();

      if (!currentObjects.contains(futureObject)) {
        mdfFeatureList.getDelegate().add(futureObject);
      }
    }
    // Checked on the snapshot, so a marker added during this loop is not considered.
    final boolean proxyAlreadyExisting = currentObjects.contains(DummyProxy.INSTANCE);

    //If there were not proxies in the input, and there is a proxy in the delegate. Remove it.
    if (!containsProxies && proxyAlreadyExisting) {
      mdfFeatureList.getDelegate().remove(DummyProxy.INSTANCE);
      mdfFeatureList.setHasProxies(false);
    }
    /*
     * If there where proxies in the input and the target list was empty, add a proxy
     */
    else if (containsProxies && wasEmpty) {
      mdfFeatureList.getDelegate().add(0, DummyProxy.INSTANCE);
      mdfFeatureList.setHasProxies(true);
    }
  }

  private void mergeOrderedRelation(final MDFRestrictedFeatureListWrapper mdfFeatureList,
      final int numberOfFutureRelationTargets, final boolean containsProxies) throws IOException {

    int remainingRelationTargets = numberOfFutureRelationTargets;

    /*
     * In the case where the input contains proxies, we will just return the current list, since we can't modify any ordering in
     * its current state
     */
    if (containsProxies) {
      /*
       * If there was a proxy in the input and the list was empty. Add a proxy to the list
       */
      if (mdfFeatureList.getDelegate().isEmpty()) {
        mdfFeatureList.getDelegate().add(0, DummyProxy.INSTANCE);
        mdfFeatureList.setHasProxies(true);
      }
      /*
       *  Consume the remaining relation targets anyway, so that the stream position stays correct
       */
      while (remainingRelationTargets-- > 0) {
        readRelationTarget();
      }
      return;
    }
    /*
     * The use case when there are no proxies in the input list:
     * 
     * The current list will be cleaned of proxies, and then the objects of the input list that are not yet contained
     * are appended.
     */
    final Collection<Object> currentObjects = new HashSet<Object>(mdfFeatureList.internalGetList());
    // Without proxies in the input the full target set is known, so any old marker is dropped
    // before appending new targets.
    mdfFeatureList.getDelegate().remove(DummyProxy.INSTANCE);
    mdfFeatureList.setHasProxies(false);
    while (remainingRelationTargets-- > 0) {
      final Object futureObject = readRelationTarget();

      if (!currentObjects.contains(futureObject)) {
        mdfFeatureList.getDelegate().add(futureObject);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean shouldAddChildAsRoot(final Object parent) {
    // Always false, so children read by this reader are never added as roots.
    return false;
  }

  /**
   * {@inheritDoc}
   *
   * @throws IOException
   */
  @Override
  protected Object readRelationTarget() throws IOException {
    return _serializationEnviroment.getObjectForID(_objectInputStream.readInt());
  }

  /**
   * If objects have to be merged, we will only read the status flags which are not excluded from merging by the
   * configuration.
   */
  @Override
  public int readObjectStatusFlags(final int currentObjectStatusFlags) throws IOException {
    int flags = _objectInputStream.readInt();
    final int objectFlagsToIgnore = _serializationEnviroment.getConfiguration().getObjectFlagsToIgnore();

    //TODO Refactor this method to not calculate this every time we invoke this.
    if (objectFlagsToIgnore != 0) {
      // Bits set in objectFlagsToIgnore keep their current value; all other bits come from the
      // stream. Example: ignore 0x0F, current 0x05, read 0x3A gives 0x05 | 0x30 = 0x35.
      final int oldFlagsToKeep = currentObjectStatusFlags & objectFlagsToIgnore;
      final int newFlagsToSet = flags & ~objectFlagsToIgnore;
      flags = (oldFlagsToKeep | newFlagsToSet);
    }

    /*
     * Set the 25th bit (0x02000000).
     */
    flags = ObjectStatusFlagsUtil.setFlag(flags, 1 << 25, true);

    flags = ObjectStatusFlagsUtil.setFlag(flags, 8, true);
    flags = ObjectStatusFlagsUtil.setFlag(flags, 16, true);

    return flags;
  }

}
