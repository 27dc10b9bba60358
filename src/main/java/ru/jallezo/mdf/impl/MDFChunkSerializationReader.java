/*
 * Reads one chunk of a model from an ObjectInputStream into an outermost package. The chunk is
 * read in a fixed sequence: object headers and attributes, a reference dictionary, container
 * placement, relations, proxies, and finally deferred proxy resolution. Objects inside the chunk
 * are addressed by integer reference ids mapped through the dictionary. Objects outside it arrive
 * as a type code, xmiid and UUID, and become already loaded objects, existing proxies or newly
 * built proxies. Relations are merged into the values already in memory, and listener events go
 * through the configuration. Work on the opposite end of a relation is queued in the task
 * collector until the end of read().
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerImpl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.ListIterator;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationReaderConfiguration;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationReaderDictionary;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * MDFChunkSerializationReader provides the ability of reading a model
 * from a stream without readArtifactCount s and without complex cycle statements.
 */
public class MDFChunkSerializationReader
        extends AbstractSerializationReader {

    private MDFChunkSerializationReaderDictionary _dictionary = null;
    /**
     * Collects opposite-end fixups found while reading relations; they run only once, in
     * resolveProxies() at the end of read().
     */
    private final ProxyResolvingTaskCollector _proxyTaskCollector;
    MDFOutermostPackageImpl _outermostPackage;
    private MDFChunkSerializationReaderConfiguration _config;

    public MDFChunkSerializationReader(IInternalMDFOutermostPackage outermostPackage,
                                       ObjectInputStream objectInputStream,
                                       MDFChunkSerializationReaderConfiguration config) {
        super(objectInputStream);
        _outermostPackage = (MDFOutermostPackageImpl) outermostPackage;
        _config = config;
        // The dictionary maps stream reference ids to objects of this package; readObject
        // registers ids before readFromStream loads the rest.
        _dictionary = new MDFChunkSerializationReaderDictionary(outermostPackage);
        _proxyTaskCollector = new ProxyResolvingTaskCollector(_config.getListeners());
    }

    /**
     * The order is fixed by the stream layout. Objects must be registered before relations can
     * refer to them by reference id. The container and relation passes loop over
     * getReferenceObjectCount(), so the dictionary must be read first. Proxy resolution comes last
     * so that every task queued by the relation reads is present.
     */
    public void read()
            throws IOException {
        while (_objectInputStream.readBoolean()) readObject();
        readDictionary();
        readContainerStructure();
        readRelations();
        readProxies();
        resolveProxies();
    }

    @Override
    public void readProxies()
            throws IOException {
        // The outer flag says whether a proxy section exists at all; each inner flag says whether
        // another entry follows.
        if (_objectInputStream.readBoolean()) {
            while (_objectInputStream.readBoolean()) {
                short proxyType = _objectInputStream.readShort();
                String xmiid = _objectInputStream.readUTF();
                String uuid = readProxyUUID(proxyType);
                // A proxy is built only when no real object with this xmiid is loaded; the entry
                // is still read in full so the stream stays aligned.
                if (_outermostPackage.getLoadedXMIID2MDFObject().get(xmiid) == null)
                    MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, _outermostPackage);
            }
        }
    }

    private void readContainerStructure() throws IOException {
        int count = _dictionary.getReferenceObjectCount();
        // The loop index is only a counter; the object for each step comes from the reference id
        // read from the stream.
        for (int i = 0; i < count; i++) {
            MDFObjectImpl referenceObject = (MDFObjectImpl)_dictionary.getReferenceObject(_objectInputStream.readInt());
            readContainerInstance( referenceObject );
        }
    }

    private void resolveProxies() {
        _proxyTaskCollector.resolveProxies();
    }

    private void readObject()
            throws IOException {
        // Header fields are read in stream order: classifier, reference id, xmiid, UUID.
        short classifier = _objectInputStream.readShort();
        int referenceId = _objectInputStream.readInt();
        String xmiid = _objectInputStream.readUTF();
        String uuid = _objectInputStream.readUTF();
        boolean created = false;

        // An object already loaded under this xmiid is reused and only its attributes are
        // overwritten; no created event fires for it.
        MDFObjectImpl object = (MDFObjectImpl) _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);

        if (object == null) {
            AbstractMDFObjectProxy proxy = _outermostPackage.getProxy(xmiid);
            // A proxy standing in for this xmiid is reported as replaced before the real object is
            // created for it.
            if (proxy != null) {
                _config.fireProxyReplaced(proxy);
            }
            object = createArtifact( classifier, xmiid, uuid );
            created = true;
        }

        // Registration happens for reused and new objects alike, so later reference ids in
        // relations resolve to this instance.
        _dictionary.registerReferenceId(referenceId, object );

        try {
            object.readAttributes(this);
        } catch (java.io.OptionalDataException e) {
            // The message carries the UUID and the exception's eof and length; the exception is
            // rethrown, so read() stops at this object.
            String msg = MessageFormat.format("OptionalDataException caught while reading attributes of object ''{0}''. EOF = {1}, length = {2}", uuid, e.eof, e.length);
            Log.logException(msg, e);
            throw e;
        }

        // Fired after readAttributes, so listeners see a new object whose attributes are already
        // filled.
        if (created) {
            _config.fireArtifactCreated(object);
        }
    }

    /**
     * Creates the instance for the classifier, enlists it in the package under its UUID and xmiid,
     * and adds it to its class's live all-of-class collection.
     */
    private MDFObjectImpl createArtifact(final short classifier, final String xmiid, final String uuid) {
        MDFObjectImpl object = (MDFObjectImpl) _outermostPackage.createByClassifier(classifier, uuid, xmiid);
        _outermostPackage.enlistArtifact(uuid, xmiid, object);
        ((MDFUnmodifiableLiveCol) object.mdfGetClass().refAllOfClass()).internalAdd(object);
        return object;
    }

    private void readDictionary()
            throws IOException {
        _dictionary.readFromStream(_objectInputStream);
    }

    private void readRelations()
            throws IOException {
        // Relations are read only after all objects and the dictionary exist, so any reference id
        // here resolves to an object.
        int count = _dictionary.getReferenceObjectCount();

        for (int i = 0; i < count; i++) {
            int reference = _objectInputStream.readInt();
            MDFObjectImpl referenceObject = (MDFObjectImpl) _dictionary.getReferenceObject(reference);
            referenceObject.readRelations(this);
        }
    }

    public long readSerialVersionID()
            throws IOException {
        return 0;
    }

    public int readArtifactCount()
            throws IOException {
        return 0;
    }

    public void readInstanceArtifactsOfMDFClass(MDFClassImpl mdfClass, int artifactCount)
            throws IOException {

    }

    public void readRelationsOfArtifactsOfProxyClass(MDFClass mdfClass, int artifactCount)
            throws IOException {

    }

    public int readObjectID()
            throws IOException {
        return 0;
    }

    /**
     * Returns null when the presence flag is false. Otherwise a second flag tells whether the
     * target is a dictionary reference or an external target given as type code, xmiid and UUID.
     */
    public Object readSingleRelation(MDFObject source, MDFRelationInfo relationInfo)
            throws IOException {
        if (_objectInputStream.readBoolean()) {

            boolean isMdfObject = _objectInputStream.readBoolean();
            // The current value is read before the new target, so events fire only when the target
            // actually changes.
            Object oldValue = ((MDFObjectImpl) source).mdfInternalGetValue(relationInfo.getName());

            if (isMdfObject) {
                Object object = _dictionary.getReferenceObject(_objectInputStream.readInt());
                String xmiid = getXmiId(object);

                // Identity comparison: reading the same target again fires no relation event.
                if (oldValue != object) {
                    _config.fireRelationCreated(relationInfo, source.getXMIID(), xmiid, -1, false);
                }
                
                return object;
            } else {
                String oppositeRoleName = relationInfo.getOppositeRoleName();
                short identifier = _objectInputStream.readShort();
                String xmiid = _objectInputStream.readUTF();

                String uuid = readProxyUUID(identifier);

                // External targets are looked up in order: loaded object, existing proxy, new
                // proxy. A proxy target always fires a relation event marked as proxy.
                Object object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);

                if (object == null) {
                    object = _outermostPackage.getProxy(xmiid);

                    if (object == null) {
                        object = MDFOutermostPackageImpl.buildProxy(identifier, uuid, xmiid, _outermostPackage);
                    }

                    _config.fireRelationCreated(relationInfo, source.getXMIID(), xmiid, -1, true);
                } else {
                    MDFObjectImpl mdfObject = (MDFObjectImpl) object;

                    if (oldValue != object) {
                        _config.fireRelationCreated(relationInfo, source.getXMIID(), mdfObject.getXMIID(), -1, false);
                    }

                    // Keeps the other end consistent. A list-valued opposite end is deferred to
                    // the task collector. A single-valued opposite end is set to source at once,
                    // with its own event, unless it already holds source.
                    Object value = mdfObject.mdfInternalGetValue(oppositeRoleName);
                    if (value instanceof MDFFeatureListImpl) {
                        _proxyTaskCollector.addProxyResolvingTask(mdfObject,oppositeRoleName);
                    } else {
                        if (!source.equals(value)) {
                            mdfObject.mdfInternalSetValue(oppositeRoleName, source);
                            _config.fireRelationCreated(relationInfo.getOppositeRelationInfo(), xmiid, source.getXMIID(), -1, false);
                        }
                    }
                }
                return object;
            }
        }

        return null;
    }

    /**
     * A true flag means a dictionary reference id follows; otherwise a proxy type code, xmiid and
     * UUID follow and are resolved by buildObject.
     */
    private Object internalReadRelation()
        throws IOException
    {
        if (_objectInputStream.readBoolean()) {
            return _dictionary.getReferenceObject(_objectInputStream.readInt());
        } else {
            short proxyType = _objectInputStream.readShort();
            String xmiid = _objectInputStream.readUTF();

            String uuid = readProxyUUID(proxyType);
            
            return buildObject( proxyType, xmiid, uuid );
        }
    }

    private Object buildObject(short proxyType, String xmiid, String uuid ) {
        Object object = _outermostPackage.getElementByXmiId(xmiid);

        if (object == null) {
            object = _outermostPackage.getProxy(xmiid);
            // An existing proxy whose serialization identifier differs from the stream's type code
            // is replaced by a new proxy of the stream's type.
            if(object != null && ((AbstractMDFObjectProxy) object).getSerializationIdentifier() != proxyType){
                object = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, _outermostPackage);
            }
        }

        // Returns null when the xmiid is locally deleted and nothing is loaded for it; every
        // multi-relation caller skips null targets.
        if(object == null && !_config.isLocallyDeleted(xmiid)) {
            object = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, _outermostPackage);
        }
        return object;
    }

        public MDFRestrictedFeatureListWrapper readMultiRelation(MDFObjectImpl source, MDFRelationInfo relationInfo)
            throws IOException {
        if (_objectInputStream.readBoolean()) {
            // The existing list wrapper is reused and updated in place instead of being replaced.
            MDFRestrictedFeatureListWrapper oldObjectList = (MDFRestrictedFeatureListWrapper) source.mdfGetValue(relationInfo.getName());
            oldObjectList.setDetached(false);
            final int numberOfFutureRelationTargets = _objectInputStream.readInt();
            // Fast path: new targets are appended to an empty list. Every other case, including a
            // count of zero, goes through merge; with zero targets, merge removes all old targets.
            if (numberOfFutureRelationTargets > 0 && oldObjectList.getSizeOfUnmanagedList() == 0) {
                addRelationTargets(oldObjectList, numberOfFutureRelationTargets, source, relationInfo);
            } else {
                mergeRelationTargets(numberOfFutureRelationTargets, oldObjectList, source, relationInfo);
            }

            return oldObjectList;
        }

        return null;
    }

    private void mergeRelationTargets(final int numberOfFutureRelationTargets, final MDFRestrictedFeatureListWrapper mdfFeatureList,
                                      final MDFObject source, final MDFRelationInfo relationInfo)
            throws IOException {

        // Positional merge is used only when the target end is both ordered and order-relevant;
        // otherwise the list is merged as a set.
        if (relationInfo.isToTargetIsOrdered() && relationInfo.isToTargetOrderRelevant()) {
            mergeOrderedRelationTargets(numberOfFutureRelationTargets, mdfFeatureList, source, relationInfo);
        } else {
            mergeUnorderedRelationTargets(numberOfFutureRelationTargets, mdfFeatureList, source, relationInfo);
        }
    }

    private void mergeUnorderedRelationTargets(final int numberOfFutureRelationTargets, final MDFRestrictedFeatureListWrapper mdfFeatureList,
                                               final MDFObject source, final MDFRelationInfo relationInfo)
            throws IOException {

        int remainingRelationTargets = numberOfFutureRelationTargets;
        HashSet<Object> readTargets = new HashSet<Object>();

        // Read all relation targets
        for (int i=0; i < remainingRelationTargets; i++) {
            readTargets.add(internalReadRelation());
        }

        // iterate through old targets and check if the new list still contains them
        ListIterator<Object> currentTargetIterator = mdfFeatureList.internalListIterator();
        while (currentTargetIterator.hasNext()) {
            final Object currentTarget = currentTargetIterator.next();

            if (readTargets.remove(currentTarget)) {
                // target exists in new list => keep this target
            } else {
                // old element was not contained in the new list... either completely removed or replaced by an MDFObject
                boolean removed = false;

                // A proxy that is not in the read set may now be backed by a loaded object. If
                // that object was read, it replaces the proxy in place and keeps its position.
                if (currentTarget instanceof MDFObjectProxy) {
                    // This might be because the MDFObjectProxy has been replaced with a full object
                    MDFObject mdfObject = _outermostPackage.getElementByXmiId(((MDFObjectProxy) currentTarget).getXmiid());
                    if (readTargets.remove(mdfObject) && null != mdfObject) {
                        currentTargetIterator.set(mdfObject);
                        elementAdded(mdfFeatureList, source, relationInfo, currentTargetIterator, null, mdfObject);
                        removed = true;
                    }
                }

                if (!removed) {
                    currentTargetIterator.remove();
                }
            }
        }

        // Add all new targets at end of list
        for(Object readObject: readTargets){
            if (null == readObject) {
                continue;
            }
            currentTargetIterator.add(readObject);
            elementAdded(mdfFeatureList, source, relationInfo, currentTargetIterator, null, readObject);
        }
    }

    private void mergeOrderedRelationTargets(final int numberOfFutureRelationTargets, final MDFRestrictedFeatureListWrapper mdfFeatureList,
                                             final MDFObject source, final MDFRelationInfo relationInfo)
            throws IOException {
        
        int remainingRelationTargets = numberOfFutureRelationTargets;
        ListIterator<Object> currentTargetIterator = mdfFeatureList.internalListIterator();
        IModificationCountProvidable<Object> delegate = mdfFeatureList.getDelegate();
        // Duplicate checking is off during the positional rewrite because elements can appear
        // twice for a moment. Example: old [A,B,C], stream [B,A] passes through [B,B,C] before
        // ending as [B,A]. The finally block turns the check back on, even when a read fails.
        delegate.checkForDuplicates(false);
        try {
            while (currentTargetIterator.hasNext()) {
                final Object currentTarget = currentTargetIterator.next();
    
                // Each old position consumes one stream target while any remain. Positions past
                // the new count are removed.
                if (remainingRelationTargets-- > 0) {
                    Object readObject = internalReadRelation();
    
                    // An identical or null target leaves the old element where it is and fires no
                    // event.
                    if (currentTarget != readObject && null != readObject) {
                        currentTargetIterator.set(readObject);
    
                        elementAdded(mdfFeatureList, source, relationInfo, currentTargetIterator, currentTarget, readObject);
                    }
                } else {
                    currentTargetIterator.remove();
                }
            }
    
            // Add all new targets at end of list
            while (remainingRelationTargets-- > 0) {
                Object readObject = internalReadRelation();
    
                if (null != readObject) {
                    currentTargetIterator.add(readObject);
                    elementAdded(mdfFeatureList, source, relationInfo, currentTargetIterator, null, readObject);
                }
            }
        } finally {
            delegate.checkForDuplicates(true);
        }
    }

    private void addRelationTargets(final MDFRestrictedFeatureListWrapper mdfFeatureList, final int numberOfFutureRelationTargets,
                                    final MDFObject source, final MDFRelationInfo relationInfo) throws IOException {
        int remainingRelationTargets = numberOfFutureRelationTargets;
        ListIterator<Object> currentTargetIterator = mdfFeatureList.internalListIterator();

        while (remainingRelationTargets-- > 0) {
            Object readObject = internalReadRelation();
            if (null != readObject) {
                currentTargetIterator.add(readObject);

                elementAdded(mdfFeatureList, source, relationInfo, currentTargetIterator, null, readObject);
            }
        }
    }

    /**
     * currentTarget is null for a pure addition, or the element being overwritten when one target
     * replaces another.
     */
    private void elementAdded(MDFRestrictedFeatureListWrapper mdfFeatureList, MDFObject source,
                              MDFRelationInfo relationInfo,
                              ListIterator<Object> currentTargetIterator,
                              Object currentTarget, Object futureObject) {

        fireObjectAdded(currentTargetIterator, source, relationInfo, futureObject,
                           currentTarget);

        addProxyResolvingTask(relationInfo, futureObject);
        setHasProxies(mdfFeatureList, futureObject);
    }

    private void addProxyResolvingTask(MDFRelationInfo relationInfo, Object futureObject) {
        // Only real objects not marked as referenced in the dictionary get an opposite-end task;
        // proxies never do.
        if(!(futureObject instanceof AbstractMDFObjectProxy) && !_dictionary.isReferenced(futureObject)) {
            _proxyTaskCollector.addProxyResolvingTask((MDFObject) futureObject, relationInfo.getOppositeRoleName());
        }
    }

    private void setHasProxies(MDFRestrictedFeatureListWrapper mdfFeatureList, Object futureObject) {
        // A visible proxy and a no-read-access proxy set different flags on the list.
        if( futureObject instanceof MDFObjectProxy ) {
            mdfFeatureList.setHasProxies(true);
        } else if( futureObject instanceof MDFNoReadAccessProxy ) {
            mdfFeatureList.setInvisibleProxy(true);
        }
    }

    private void fireObjectAdded(ListIterator<Object> currentIterator, MDFObject source, final MDFRelationInfo relationInfo,
                                 final Object futureObject, final Object currentObject) {
        if (_config.areListenersRegistered()) {
            final String xmiId = getXmiId(futureObject);
            final boolean wasProxy = currentObject instanceof AbstractMDFObjectProxy;
            final boolean isProxy = futureObject instanceof AbstractMDFObjectProxy;
    
            // Fires for a pure addition, or when a proxy is replaced by a real object. Replacing
            // one real object with another fires nothing here. After add or set, nextIndex()-1 is
            // the index of the element just written.
            if(currentObject == null || (wasProxy && !isProxy)){
                _config.fireRelationCreated(relationInfo, source.getXMIID(), xmiId, currentIterator.nextIndex() - 1, isProxy );
            }
    
        }
    }



    static private String getXmiId(Object object) {
        if(object instanceof MDFObject) {
            return ((MDFObject) object).getXMIID();
        } else if(object instanceof AbstractMDFObjectProxy) {
            return ((AbstractMDFObjectProxy) object).getXmiid();
        } else {
            // Any other type, including null, is a format error; the message names the actual
            // class or <null>.
            throw new MDFRuntimeException("MDFObject or AbstractMDFObjectProxy expected, but was " + (object == null ? "<null>" : object.getClass()));
        }
    }

    private boolean readContainerInstance( MDFObjectImpl mdfObject ) throws IOException {
        // The container is resolved from a stream id, then sized from the next int, before the
        // object is added to it.
        mdfObject._mdfContainer = _dictionary.getContainerInstanceReferenceId(_objectInputStream.readInt());
        ((MContainerImpl) mdfObject._mdfContainer).ensureContainedSetCreated(_objectInputStream.readInt());

        // A true flag makes this object the container's root; a further flag says whether a parent
        // container id follows.
        if ( _objectInputStream.readBoolean() ) {
            mdfObject._mdfContainer.mdfSetRoot( mdfObject );
        }

        ((MContainerImpl) mdfObject._mdfContainer).unsynchronizedUnsafeAddContainedElement(mdfObject);

        if (_objectInputStream.readBoolean() ) {
            mdfObject._mdfContainer.mdfSetParentContainer(_dictionary.getContainerInstanceReferenceId(_objectInputStream.readInt()));
        }

        return true;
    }

    public void readMDFContainer( MDFObjectImpl mdfObject )
        throws IOException
    {
    }

    @Override
    public int readObjectStatusFlags(int currentObjectStatusFlags) throws IOException {
        int flags = _objectInputStream.readInt();
        // Bits set in the ignore mask keep their current value, and all other bits come from the
        // stream. Example: mask 0x4, current 0x5, stream 0x2 gives (0x5&0x4)|(0x2&~0x4) = 0x6. A
        // zero mask returns the stream value unchanged.
        int objectFlagsToIgnore = _config.getObjectFlagsToIgnore();

        if( objectFlagsToIgnore != 0) {
            int oldFlagsToKeep = currentObjectStatusFlags & objectFlagsToIgnore;
            int newFlagsToSet = flags & ~objectFlagsToIgnore;
            flags = oldFlagsToKeep | newFlagsToSet;
        }

        return flags;
    }

    @Override
    public void readParentRelation(MDFObjectImpl child)
            throws IOException {

        // A false flag leaves the owner and its relation info untouched.
        if(_objectInputStream.readBoolean()) {
            Object oldOwner = child._mdfElementOwner;
            Object object = null;
            boolean merge = false;
            boolean isMdfObject = _objectInputStream.readBoolean();
            if(isMdfObject) {
                child._mdfElementOwner = _dictionary.getReferenceObject(_objectInputStream.readInt());
            } else {
                short identifier = _objectInputStream.readShort();
                String xmiid = _objectInputStream.readUTF();
                String uuid = readProxyUUID(identifier);

                // An external owner that is already loaded or already proxied is merged; only an
                // unknown xmiid gets a newly built proxy.
                object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);

                if (object == null) {
                    object = _outermostPackage.getProxy(xmiid);
                }

                if (object == null) {
                    child._mdfElementOwner = MDFOutermostPackageImpl.buildProxy(identifier, uuid, xmiid, _outermostPackage);
                } else {
                    merge = true;
                }

            }
            // The owner relation name always follows the owner data in the stream, whichever
            // branch was taken.
            String relationName = _objectInputStream.readUTF();
            child._mdfElementOwnerRelationInfo = child.mdfGetClass().mdfGetRelationInfo(relationName);
            if(merge){
                child._mdfElementOwner = object;
                // A merged owner also queues an opposite-end task when it is a real object not
                // marked as referenced in the dictionary.
                addProxyResolvingTask(child._mdfElementOwnerRelationInfo, object);
            }
            // When the owner is a real object that differs from the previous owner, the child
            // stops being a package root and a relation event fires.
            if((child._mdfElementOwner instanceof MDFObject) && !child._mdfElementOwner.equals(oldOwner)) {
				_outermostPackage.removeRoot(child);
                _config.fireRelationCreated(child._mdfElementOwnerRelationInfo, child._xmiId, ((MDFObjectImpl)child._mdfElementOwner)._xmiId, -1, false);
            }
	        // A proxy owner is logged with a stack trace, and the child is added back as a root.
	        if (child._mdfElementOwner instanceof AbstractMDFObjectProxy) {
	        	Log.errorMessageWithStacktrace(false,
			        "Setting proxy {0} as element owner for artifact with xmiId {1}. This will lead to multiple roots when loading the model after close.",
			        child._mdfElementOwner, child.getXMIID());
                _outermostPackage.addRoot(child);
	        }

        }
    }

    @Override
    public void readReaderConfiguration()
            throws IOException, MDFIncorrectSerializationException {
    }


}
