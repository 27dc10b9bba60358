/*
 * Writes a multi-valued relation as a presence flag, a proxy flag, a count and the target IDs, in
 * the same order that MDFLazyLoadingSerializationReader.readMultiRelation reads them back.
 */
package ru.jallezo.mdf.impl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class MDFLazyLoadingSerializationWriter extends MDFDefaultSerializationWriter {

  public MDFLazyLoadingSerializationWriter(final SerializationEnvironment serializationEnvironment,
      final ObjectOutputStream objectOutputStream, final MDFOutermostPackageImpl outermostPackage,
      final boolean storeUUIDsCompressed, final boolean useStringCache) {
    super(serializationEnvironment, objectOutputStream, outermostPackage, storeUUIDsCompressed, useStringCache);
  }

  @Override
  public void writeMultiRelation(final Collection<?> collection) throws IOException {
    if (collection != null) {
      _objectOutputStream.writeBoolean(true);
      Collection<?> objects = null;
      // With the visible-objects filter active, the collection is iterated as given; otherwise it
      // must be an MDFListImpl, and its internal list is read directly.
      if (_outermostPackage.isVisibleObjectsFilterActive()) {
        objects = collection;
      } else {
        objects = ((MDFListImpl<?>) collection).internalGetList();
      }
      boolean containsProxies = false;
      Collection<Integer> containedObjects = new ArrayList<Integer>();
      for (Object object : objects) {
        final int objectID = _serializationEnviroment.getObjectID(object);
        // A negative ID is not written and only sets containsProxies, so objects with IDs 4, -1
        // and 7 are written as true, true, 2, 4, 7.
        if (objectID < 0) {
          containsProxies = true;
        } else {
          containedObjects.add(objectID);
        }
      }
      /*
       * We write, if the collection contains proxies, the number of related elements and the referenced elements' IDs.
       */
      _objectOutputStream.writeBoolean(containsProxies);
      _objectOutputStream.writeInt(containedObjects.size());
      for (Integer objectId : containedObjects) {
        _objectOutputStream.writeInt(objectId);
      }
    } else {
      _objectOutputStream.writeBoolean(false);
    }
  }
}
