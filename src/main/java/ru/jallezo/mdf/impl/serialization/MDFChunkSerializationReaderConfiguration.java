/*
 * Settings used while a serialized chunk is read: a mask of object flags to ignore, the registered
 * read-model listeners, and the XMI ids that were deleted locally. Each fire method forwards one
 * read event to every registered listener. Listeners are held in a HashSet, so adding an equal
 * listener twice registers it once and notification order is not fixed. areListenersRegistered
 * reports whether any listener is present at all.
 */
package ru.jallezo.mdf.impl.serialization;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

@SuppressWarnings("restriction")
public class MDFChunkSerializationReaderConfiguration {
    
    private Collection<IReadModelListener> _readModelListeners;

    /**
     * Bit mask that starts at zero until setObjectFlagsToIgnore is called.
     */
    private int _objectFlagsToIgnore;
    
    private Collection<String> _locallyDeletedXmiIds;

    public MDFChunkSerializationReaderConfiguration() {
        _readModelListeners = new HashSet<IReadModelListener>();
        _objectFlagsToIgnore = 0;
        _locallyDeletedXmiIds = new HashSet<String>();
    }

    /**
     * @return the objectFlagsToIgnore
     */
    public int getObjectFlagsToIgnore() {
        return _objectFlagsToIgnore;
    }

    /**
     * @param objectFlagsToIgnore
     *            the objectFlagsToIgnore to set
     */
    public void setObjectFlagsToIgnore(int objectFlagsToIgnore) {
        _objectFlagsToIgnore = objectFlagsToIgnore;
    }
    
    public void fireRelationCreated(final MDFRelationInfo relationInfo, final String source, final String target, final int position, final boolean isProxy) {
        _readModelListeners.forEach((listener) -> listener.relationCreated(relationInfo, source, target, position, isProxy));
    }
    
    public void fireArtifactCreated(final MDFObject object) {
        _readModelListeners.forEach((listener) -> listener.artifactCreated(object));
    }
    
    public void fireProxyReplaced(final AbstractMDFObjectProxy proxy) {
        _readModelListeners.forEach((listener) -> listener.proxyReplaced(proxy));
    }
    
    public void addReadModelListener(final IReadModelListener readModelListener) {
        _readModelListeners.add(readModelListener);
    }
    
    public boolean areListenersRegistered() {
        return !_readModelListeners.isEmpty();
    }
    
    public Collection<IReadModelListener> getListeners() {
        // The unmodifiable wrapper is a view backed by the live set, so listeners added later show
        // through it.
        return Collections.unmodifiableCollection(_readModelListeners);
    }
    
    public void setLocallyDeletedArtifacts(final Collection<String> locallyDeletedXmiIds) {
        // The caller's collection replaces the default empty set and is stored by reference, so
        // later changes the caller makes to it affect isLocallyDeleted.
        _locallyDeletedXmiIds = locallyDeletedXmiIds;
    }
    
    public boolean isLocallyDeleted(String xmiid) {
        // With the default empty set every id is reported as not locally deleted.
        return _locallyDeletedXmiIds.contains(xmiid);
    }

}
