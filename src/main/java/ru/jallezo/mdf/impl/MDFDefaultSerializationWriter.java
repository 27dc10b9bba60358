package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.mdf.AbstractMDFObjectProxy;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.proxies.ISerializationProxyTypeProvider;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/**
 * Writes model objects, relations and containers to an ObjectOutputStream. The byte order of every
 * method here is the wire format, so each write must stay paired with a matching read.
 */
public class MDFDefaultSerializationWriter extends AbstractSerializationWriter {

    protected final SerializationEnvironment _serializationEnviroment;

    protected final MDFOutermostPackageImpl _outermostPackage;
    
	private final boolean _useStringCache;
	
	private IProgressMonitor _monitor;

	public MDFDefaultSerializationWriter(SerializationEnvironment environment, ObjectOutputStream objectOutputStream,
			MDFOutermostPackageImpl outermostPackage, boolean useStringCache) {
		super(objectOutputStream);
		_serializationEnviroment = environment;
		_outermostPackage = outermostPackage;
		_useStringCache = useStringCache;
	}
	
	/**
	 * Header of the stream: writer version 1, a false flag for the old multi-pass UUID layout,
	 * then whether string IDs may appear. A reader uses the last flag to decide whether to expect
	 * the cache bit 0x04.
	 */
	@Override
	public void writeWriterConfiguration() throws IOException {
        
        //write writer version
        _objectOutputStream.writeInt(1);
        
        //the new writer writes every UUID in one pass
        _objectOutputStream.writeBoolean(false);
        
        //use a string cache for this writer?
        _objectOutputStream.writeBoolean(_useStringCache);
	}
	
	@Override
	public void writeStringAttribute(String value) throws IOException {
        // Flag byte layout: 0x01 not null, 0x02 written with writeObject, 0x04 cache ID follows.
        // No flag bit means a plain writeUTF string follows.
        byte stringFlags = 0;
        // Null and empty strings share the same single zero byte, so a reader cannot tell them
        // apart.
        if (value == null || value.isEmpty()) {
        	_objectOutputStream.writeByte(stringFlags);
            return;
        }
        // indicate that the string is not null
        stringFlags |= 0x01;
        // writeUTF fails above 65535 encoded bytes. A string of 20000 chars needs at most 60000
        // bytes, so anything longer goes through writeObject instead.
        if (value.length() > 20000) {
            // String is to long, let java handle the serialization
            // indicate that the string is in a special format
            stringFlags |= 0x02;
            _objectOutputStream.writeByte(stringFlags);
            // and save the string - java can switch between the single byte and
            // double byte encoding
            _objectOutputStream.writeObject(value);
        } else if (_useStringCache) {
            // check if the string is cached
            final int stringID = _serializationEnviroment.registerStringAndGetID(value);
            // -1 means the string got no ID here, so it is written in full after a flag byte
            // without 0x04.
            if (stringID != -1) {
                // StringCache
                stringFlags |= 0x04;
                _objectOutputStream.writeByte(stringFlags);
                // indicate that we will write a stringID

                // write the stringID
                _objectOutputStream.writeInt(stringID);
            } else {
                // expanded string coding
                _objectOutputStream.writeByte(stringFlags);

                // write the string
                _objectOutputStream.writeUTF(value);
            }
        } else {
            // expanded string coding
            _objectOutputStream.writeByte(stringFlags);

            // write the string
            _objectOutputStream.writeUTF(value);
        }
    }
	
/**
 * When UUIDs are disabled nothing at all is written, so the reader must use the same setting to
 * stay aligned.
 */
private void writeUUID(String uuid) throws IOException {
    if(_outermostPackage.areUUIDsDisabled()) {
        return;	//don't write the uuid with this serialization
    } else {
        _objectOutputStream.writeUTF(uuid);	
    }
}

    /**
     * Layout: present flag, then proxy flag, then either proxy data or an int object ID. A target
     * hidden by the visibility filter is written like a null target.
     */
    @Override
    public void writeSingleRelation(MDFObjectImpl sourceObject, Object targetObject) throws IOException {
    	Object object = null;
    	if(_outermostPackage.isVisibleObjectsFilterActive()) {
    		if (targetObject != null && sourceObject.isObjectVisible(targetObject)) {
    			object = targetObject;
    		}
    	} else {
    		object = targetObject;
    	}
    	if (object != null) {
			_objectOutputStream.writeBoolean(true);
			// A proxy and an object with no ID yet are both written as proxy data (flag true).
			// Only objects already given an ID are written as a back reference.
			if (object instanceof AbstractMDFObjectProxy) {
				final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) object;
				_objectOutputStream.writeBoolean(true);
				writeProxy(proxy);
			} else if (!_serializationEnviroment.containsObjectID(object)) {
				// is not already stored, so store everything as a proxy only
				final MDFObject mdfObject = (MDFObject) object;
				// remember that this is not the full data
				_objectOutputStream.writeBoolean(true);
				writeAsProxy(mdfObject, _serializationEnviroment
						.getConfiguration().getProxyTypeProvider());
			} else {
				_objectOutputStream.writeBoolean(false);
				// write the object ID
				_objectOutputStream.writeInt(_serializationEnviroment
						.getObjectID(object));
			}
		} else {
			_objectOutputStream.writeBoolean(false);
		}
    }

    /**
     * Layout: present flag, count, then for each element a proxy flag followed by proxy data or an
     * object ID.
     */
    @Override
    public void writeMultiRelation(Collection<?> collection) throws IOException {

        final ISerializationProxyTypeProvider proxyTypeProvider = _serializationEnviroment.getConfiguration()
                .getProxyTypeProvider();

        if (collection != null) {
            // the collection is present
            _objectOutputStream.writeBoolean(true);
            
            // With the filter active the collection's own view is used. Otherwise the raw internal
            // list is used, so the collection must be an MDFListImpl.
            Collection<?> objects = null;
            if(_outermostPackage.isVisibleObjectsFilterActive()) {
            	objects = collection;
            } else {
            	objects = ((MDFListImpl)collection).internalGetList();
            }
            // write the number of objects in this collection
            _objectOutputStream.writeInt(objects.size());

            for (Object object : objects) {
                if (object instanceof AbstractMDFObjectProxy) {
                    final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) object;
                    // the object is a proxy object
                    _objectOutputStream.writeBoolean(true);
                    writeProxy(proxy);
                } else if (!_serializationEnviroment.containsObjectID(object)) {
                    // the object itself has not been stored as full data
                    final MDFObject mdfObject = (MDFObject) object;
                    _objectOutputStream.writeBoolean(true);
                    // store it as a proxy
                    writeAsProxy(mdfObject, proxyTypeProvider);
                } else {
                    // this is a full data object, but it has already been
                    // saved -> store the id
                    _objectOutputStream.writeBoolean(false);
                    // write the object ID
                    _objectOutputStream.writeInt(_serializationEnviroment.getObjectID(object));
                }
            }
        } else {
            _objectOutputStream.writeBoolean(false);
        }
    
    }
    
    @Override
    public void writeMDFContainer(MContainer<?> container, boolean isRoot) throws IOException {
        // Layout: container ID, contained size, root flag, then a parent flag and the parent ID
        // only when a parent exists.
        _objectOutputStream.writeInt(_serializationEnviroment.getContainerID(container));
        _objectOutputStream.writeInt(container.mdfGetContainedSize());
        _objectOutputStream.writeBoolean(isRoot);    

        if (container.mdfGetParentContainer() != null) {
            _objectOutputStream.writeBoolean(true);
            _objectOutputStream.writeInt(_serializationEnviroment.getContainerID(container.mdfGetParentContainer()));
        } else {
            _objectOutputStream.writeBoolean(false);
        }
    }

    @Override
    public void writeObjectStatusFlags(MDFObject mdfObject, int objectStatusFlags) throws IOException {
        writeObjectStatusFlags(mdfObject, objectStatusFlags, _serializationEnviroment.getConfiguration());
    }

    /**
     * Same proxy-or-ID encoding as single relations, followed by the relation name. A null parent
     * writes only false and no name.
     */
    @Override
    public void writeParentRelation(Object parent, MDFRelationInfo parentRelationInfo) throws IOException {
        if (parent != null) {
            _objectOutputStream.writeBoolean(true);
            if (!_serializationEnviroment.containsObjectID(parent)) {
                if (parent instanceof AbstractMDFObjectProxy) {
                    final AbstractMDFObjectProxy parentProxy = (AbstractMDFObjectProxy) parent;
                    _objectOutputStream.writeBoolean(true);
                    writeProxy(parentProxy);
                } else {
                    final MDFObject mdfObject = (MDFObject) parent;
                    _objectOutputStream.writeBoolean(true);
                    writeAsProxy(mdfObject, _serializationEnviroment
                            .getConfiguration().getProxyTypeProvider());
                }
            } else {
                _objectOutputStream.writeBoolean(false);
                _objectOutputStream.writeInt(_serializationEnviroment
                        .getObjectID(parent));

            }
            _objectOutputStream.writeUTF(parentRelationInfo
                    .getName());

        } else {
            _objectOutputStream.writeBoolean(false);
        }
    }

    /**
     * Returns before writing anything when cancelled, so not even a count reaches the stream.
     */
    @Override
    public void writeInstanceArtifactsOfMDFClass(MDFClass mdfClass) throws IOException {
        if (_monitor != null && _monitor.isCanceled()) {
            return;
        }

        if (mdfClass != null) {
            // write all instances of the current class
            Collection<MDFObject> artifacts;
            // use the map of artifacts to save if it is not empty
            Map<MDFClass<? extends MDFObject>, Set<MDFObject>> artifactsToSaveMap = _serializationEnviroment.getArtifactsToSave();
            // An empty map means save every instance. A non-empty map limits saving to the listed
            // artifacts, and a class not listed gets a count of 0.
            if (artifactsToSaveMap.isEmpty()) {
                    artifacts = mdfClass.refAllOfClass();
            } else { // just save the list of artifacts given through artifactsToSaveMap
                artifacts = artifactsToSaveMap.get(mdfClass);
                if (artifacts == null || artifacts.isEmpty()) {
                    // write the number of objects: this class has no instances logged -> 0
                    _objectOutputStream.writeInt(0);
                    return;
                }
            }
            // write the number of objects
            _objectOutputStream.writeInt(artifacts.size());
            for (MDFObject object : artifacts) {
                
                MDFObjectImpl implObject = (MDFObjectImpl)object;
                
                // write the object id to the stream

                _objectOutputStream.writeInt(_serializationEnviroment
                        .registerObjectAndGenerateID(implObject));

                
                //use the shadow artifact if one exists
                if(_outermostPackage.isTimeSliceActive() && implObject.isShadowArtifact() == false) {
                    // The read lock is held only on the original. If a shadow replaces it, the
                    // lock is released at once, and the finally block skips shadows to avoid a
                    // second release.
                    implObject.aquireTimeSliceReadLock();
                    MDFObjectImpl shadow = _outermostPackage.getShadowArtifact(implObject, false);
                    if(shadow!=null) {
                        implObject.releaseTimeSliceReadLock();
                        implObject = shadow;
                    }
                }
                
                try {
                    writeInstance(implObject);
                } finally {
                    if(_outermostPackage.isTimeSliceActive() && implObject.isShadowArtifact()==false) {
                        implObject.releaseTimeSliceReadLock();
                    }
                }
                
                
            }
        } else {
            // indicate that no more objects would follow
            _objectOutputStream.writeInt(0);
        }
    }

    private void writeInstance(MDFObjectImpl implObject) throws IOException {
        writeUUID(implObject._uuid);
        _objectOutputStream.writeUTF(implObject._xmiId);

        implObject.writeAttributes(this);
        
        _serializationEnviroment.fireArtifactStored();
    }

    /**
     * No count is written here, so the reader must already know how many IDs follow from the
     * instance pass. A class missing from a non-empty map writes nothing.
     */
    @Override
    public void writeRelationsOfArtifactsOfProxyClass(MDFClass mdfClass) throws IOException {
        Collection<MDFObject> artifacts;
        Map<MDFClass<? extends MDFObject>, Set<MDFObject>> artifactsToSaveMap = _serializationEnviroment.getArtifactsToSave();
        // This value is always overwritten by the branch below.
        artifacts = artifactsToSaveMap.get(mdfClass);

        if (artifactsToSaveMap.isEmpty()) {
            artifacts = mdfClass.refAllOfClass();
        } else { // just save the list of artifacts given through artifactsToSaveMap
            artifacts = artifactsToSaveMap.get(mdfClass);
            if (artifacts == null) { // do not save artifacts if not in list
                return;
            }
        }

        for (MDFObject mdfObject : artifacts) {

           MDFObjectImpl implObject = (MDFObjectImpl)mdfObject;
            
            // write the object id to the stream
            writeObjectID(implObject);

            //use the shadow artifact if one exists
            if(_outermostPackage.isTimeSliceActive()) {
                // Only non-shadow objects are locked, which matches the release condition in the
                // finally block.
                if (implObject.isShadowArtifact() == false) {
                    implObject.aquireTimeSliceReadLock();
                    MDFObjectImpl shadow = _outermostPackage.getShadowArtifact(implObject, false);
                    if(shadow != null) {
                        implObject.releaseTimeSliceReadLock();
                        implObject = shadow;
                    }
                }
            }
            
            //write the relations
            try {
                implObject.writeRelations(this);
            } finally {
                if (_outermostPackage.isTimeSliceActive() && implObject.isShadowArtifact() == false) {
                    implObject.releaseTimeSliceReadLock();
                }
            }

        }
    }

    @Override
    public void writeObjectID(Object object) throws IOException {
        _objectOutputStream.writeInt(_serializationEnviroment.getObjectID(object));
    }

    @Override
    public void writeSerialVersionID(long serialVersionID) throws IOException {
        _objectOutputStream.writeLong(serialVersionID);
    }
    

    /**
     * Writes the count followed by each proxy, in the iteration order of the set.
     */
    public void writeProxies(Set<AbstractMDFObjectProxy> proxiesToWrite) throws IOException {
        _objectOutputStream.writeInt(proxiesToWrite.size());
        for(AbstractMDFObjectProxy proxy : proxiesToWrite) {
            writeProxy(proxy);
        }
    }

    
    public void setMonitor(IProgressMonitor monitor) {
        _monitor = monitor;
    }
    
    @Override
    public void writeRichTextAttribute(MDFRichText richText) throws IOException {
        final SerializationConfiguration configuration = _serializationEnviroment.getConfiguration();
        // Loads the full content first so that the base class writes complete rich text.
        if (richText != null && configuration != null && configuration.isForceLoadingRichText()) {
            richText.getAllRichTextContent();
        }
        super.writeRichTextAttribute(richText);
    }
}
