package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmi.reflect.RefObject;

import almeRel.FlagOps;

import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.collections.concurrent.DirtyIteratingHashSet;

/**
 * Implementation of {@link IAccessCacheProvider} that uses a set of HashMaps
 * as storage.
 * 
 * It uses two objectStatusFlags, 8 (readable) and 16 (writeable), to indicate
 * object-wide restrictions.
 * 
 * Attribute-wide restriction need to be set using maps with a concrete
 * object as key. Attributes are allowed by default; only the restricted
 * attributes are stored.
 */

public class ClientAccessCacheProvider implements IAccessCacheProvider
{
    /**
     * Only denials are stored. An object or attribute missing from this map is readable. Granting
     * access removes the name but leaves a possibly empty set in the map.
     */
    private Map<MDFBaseObjectImpl, Set<String>>  readDeniedAttributes;

    private Map<MDFBaseObjectImpl, Set<String>>  writeDeniedAttributes;

    /**
     * Unlike the deny maps, presence in this map grants: it lists the attributes that may be
     * written while the object is not locked.
     */
    private Map<MDFBaseObjectImpl, Set<String>>  writeAccessNotLockedAttributes;

    /**
     * Presence grants explicit write access. clearInitializedAttributes drops an object's entry
     * here together with its read and write deny sets.
     */
    private Map<MDFBaseObjectImpl, Set<String>>  explicitWriteAttributes;

    private Map<MDFBaseObjectImpl, Set<String>>  initializedAttributes;

    /**
     * hasWriteAccess(obj, attrName) checks these marks alongside the deny sets. Three calls lift a
     * mark: granting write access, revoking write-if-not-locked, or setTemporarilyNotWriteable
     * with false. Only this map is persisted by write and read.
     */
    private Map<MDFBaseObjectImpl, Set<String>>  temporarilyNotWriteableAttributes;

    /**
     * Holds the objects whose flag 33554432 was set through setRightsManagementInitialized.
     * clearAuthorityCaches walks this set to clear that flag again.
     */
    private Set<MDFBaseObjectImpl>               rightsManagementObjects;

    private IAccessFilterProvider                filterAccessProvider = new AccessFilterProvider();

    /**
     * Guards only setAttributeInitialized. The other maps are changed without this lock.
     */
    private Object                               attributeInitLock    = new Object();

    /**
     * True while clearAuthorityCaches resets object flags. setRightsManagementInitialized throws
     * during that window.
     */
    private AtomicBoolean clearingInProgress = new AtomicBoolean(false); 

    /**
     * Every rights initialization sets this. clearAuthorityCaches resets it before its first pass
     * and checks it afterwards to decide whether a second pass is needed.
     */
    private AtomicBoolean rightsInitDuringClear = new AtomicBoolean(false);

    /**
     * Performs the initialization of the authority objects.
     */
    public ClientAccessCacheProvider()
    {
        // On this first call rightsManagementObjects is still null, so the flag reset is skipped
        // and detachModelReferences only creates the maps.
        clearAuthorityCaches();
    }

    /**
     * Sets the readable flag in the objectStatusFlags of the concrete object
     * 
     * @param obj
     *            MDFBaseObjectImpl the objectList, that should be manipulated
     * @param hasReadAccess
     *            boolean if it is true a Read Access on the objectList is given
     */

    @Override
    public void setReadAccess(MDFBaseObjectImpl obj, boolean hasReadAccess)
    {
        obj.handleFlagSetAndNotifyListener(8, hasReadAccess);
    }

    /**
     * Returns true if the user has read access on this object else false. If a
     * filter provider is set, RefObjects must also be visible to it.
     * 
     * @param obj
     *            MDFBaseObjectImpl The observed object
     */

    @Override
    public boolean hasReadAccess(MDFBaseObjectImpl obj)
    {
        // Bit 8 is the object-wide readable flag written by setReadAccess.
        boolean distinctionByFlag = FlagOps.isFlagSet(obj.getObjectStatusFlags(), 8);
        // The filter provider can only narrow access. It is consulted only when the flag is set, a
        // provider exists and the object is a RefObject; otherwise the flag alone decides.
        return distinctionByFlag && (filterAccessProvider != null) && (obj instanceof RefObject)
                ? filterAccessProvider.isVisible(obj)
                : distinctionByFlag;
    }

    /**
     * Sets an attribute readable flag in the specific objectList
     * 
     * @param obj
     *            MDFBaseObjectImpl The objectList that should be manipulated
     * @param hasReadAccess
     *            boolean if it is true then a Read Access on object is given
     * @param attrName
     *            String The name of the attribute that will change his state
     */

    @Override
    public void setReadAccess(MDFBaseObjectImpl obj, boolean hasReadAccess, String attrName)
    {
        Set<String> readDenied = readDeniedAttributes.get(obj);
        if (!hasReadAccess)
        {
            if (readDenied == null)
            {
                readDenied = new HashSet<String>();
                readDeniedAttributes.put(obj, readDenied);
            }
            readDenied.add(attrName);
        }
        else if (readDenied != null)
        {
            readDenied.remove(attrName);
        }
    }

    /**
     * Returns a true value when the specified object has the permission to
     * read an attribute which name equals the value of the transmitted
     * attributName or return a false if it does not match these conditions. By
     * default, hasReadAccess is yet set to true.
     * 
     * @param obj
     *            MDFBaseObjectImpl The specified objectList
     * @param attrName
     *            String The name of the attribute, which should the value be
     *            read.
     */

    @Override
    public boolean hasReadAccess(MDFBaseObjectImpl obj, String attrName)
    {
        boolean result = true;
        Set<String> readDenied = readDeniedAttributes.get(obj);
        if (readDenied != null && readDenied.contains(attrName))
        {
            result = false;
        }
        return result;
    }

    /**
     * Sets the writeable flag in the objectStatusFlags of the concrete object
     * 
     * @param obj
     *            MDFBaseObjectImpl the objectList, that should be manipulated
     * @param hasWriteAccess
     *            boolean if it is true a Write Access on the objectList is given
     */

    @Override
    public void setWriteAccess(MDFBaseObjectImpl obj, boolean hasWriteAccess)
    {
        obj.handleFlagSetAndNotifyListener(16, hasWriteAccess);
    }

    /**
     * Returns true if the user has write access on this object
     * 
     * @param obj
     *            MDFBaseObjectImpl The observed object
     */

    @Override
    public boolean hasWriteAccess(MDFBaseObjectImpl obj)
    {
        return FlagOps.isFlagSet(obj.getObjectStatusFlags(), 16);
    }

    /**
     * Sets an attribute writeable flag in the specific objectList
     * 
     * @param obj
     *            MDFBaseObjectImpl the objectList, that should be manipulated
     * @param hasWriteAccess
     *            boolean if it is true then a Write Access on the attribute is given
     * @param attrName
     *            String The name of the attribute that will change his state
     */

    @Override
    public void setWriteAccess(MDFBaseObjectImpl obj, boolean hasWriteAccess, String attrName)
    {
        Set<String> currentAtrrs = writeDeniedAttributes.get(obj);
        if (!hasWriteAccess)
        {
            if (currentAtrrs == null)
            {
                currentAtrrs = new HashSet<String>();
                writeDeniedAttributes.put(obj, currentAtrrs);
            }
            currentAtrrs.add(attrName);
        }
        else
        {
            if (currentAtrrs != null)
            {
                currentAtrrs.remove(attrName);
            }
            // Granting write access also lifts a temporary read-only mark, so the attribute
            // becomes writable at once unless it is read-denied.
            removeTemporarilyNotWriteable(obj, attrName);
        }
    }

    /**
     * Returns a true value when the specified object has the permission to
     * write into an attribute which name equals the value of the transmitted
     * attributName or return a false if it does not match these conditions. By
     * default, hasWriteAccess is yet set to true.
     * 
     * @param obj
     *            MDFBaseObjectImpl The specified objectList
     * @param attrName
     *            String The name of the attribute
     */

    @Override
    public boolean hasWriteAccess(MDFBaseObjectImpl obj, String attrName)
    {
        // A read-denied attribute counts as write-denied, and so does a temporarily not-writeable
        // one. The object-wide flag 16 is not consulted here; hasWriteAccess(obj) answers that
        // separately.
        Set<String> currentReadAtrrs = readDeniedAttributes.get(obj);
        Set<String> currentAtrrs = writeDeniedAttributes.get(obj);
        Set<String> currentTempAtrrs = temporarilyNotWriteableAttributes.get(obj);
        if ((currentReadAtrrs != null && currentReadAtrrs.contains(attrName))
                || (currentAtrrs != null && currentAtrrs.contains(attrName))
                || (currentTempAtrrs != null && currentTempAtrrs.contains(attrName)))
        {
            return false;
        }
        return true;
    }

    @Override
    public void setExplicitWriteAccess(MDFBaseObjectImpl obj, boolean hasExplicitWriteAccess, String attrName)
    {
        Set<String> currentAtrrs = explicitWriteAttributes.get(obj);
        if (hasExplicitWriteAccess)
        {
            if (currentAtrrs == null)
            {
                currentAtrrs = new HashSet<String>();
                explicitWriteAttributes.put(obj, currentAtrrs);
            }
            currentAtrrs.add(attrName);
        }
        else if (currentAtrrs != null)
        {
            currentAtrrs.remove(attrName);
        }
    }

    @Override
    public boolean hasExplicitWriteAccess(MDFBaseObjectImpl obj, String attrName)
    {
        Set<String> currentAtrrs = explicitWriteAttributes.get(obj);
        if (currentAtrrs != null && currentAtrrs.contains(attrName))
        {
            return true;
        }
        return false;
    }

    @Override
    public void setRightsManagementInitialized(MDFBaseObjectImpl obj, boolean rightsManagementInitialized)
    {
        // Rejecting the change keeps clearAuthorityCaches from iterating a set that is being
        // modified; the caller gets the exception instead.
        if (clearingInProgress.get())
        {
            throw new ConcurrentModificationException(
                                                      "Setting rights management initialized for object while the cache is being cleared");
        }
        // 33554432 is the rights management initialized flag
        if (rightsManagementInitialized)
        {
            rightsManagementObjects.add(obj);
            obj.setFlag(33554432, true);
            // If a clear started before this point, its second pass resets the flag just set.
            rightsInitDuringClear.set(true);
        }
        else
        {
            rightsManagementObjects.remove(obj);
            obj.setFlag(33554432, false);
        }
    }

    @Override
    public boolean isRightsManagementInitialized(MDFBaseObjectImpl obj)
    {
        // Only the flag bit is read; membership in rightsManagementObjects is not checked.
        return FlagOps.isFlagSet(obj.getObjectStatusFlags(), 33554432);
    }

    @Override
    public void setAttributeInitialized(MDFBaseObjectImpl obj, String attrName, boolean initialized)
    {
        synchronized (attributeInitLock)
        {
            Set<String> currentAtrrs = initializedAttributes.get(obj);
            if (initialized)
            {
                if (currentAtrrs == null)
                {
                    currentAtrrs = new HashSet<String>();
                    initializedAttributes.put(obj, currentAtrrs);
                }
                currentAtrrs.add(attrName);
            }
            else
            {
                if (currentAtrrs != null)
                {
                    currentAtrrs.remove(attrName);
                }
            }
        }

    }

    @Override
    public boolean isAttributeInitialized(MDFBaseObjectImpl obj, String attrName)
    {
        Set<String> currentAtrrs = initializedAttributes.get(obj);
        if (currentAtrrs != null && currentAtrrs.contains(attrName))
        {
            return true;
        }
        return false;
    }

    @Override
    public void clearInitializedAttributes(MDFBaseObjectImpl obj)
    {
        // Object status flags, the write-if-not-locked set, temporary marks and rights-management
        // membership all survive this call.
        initializedAttributes.remove(obj);
        writeDeniedAttributes.remove(obj);
        readDeniedAttributes.remove(obj);
        explicitWriteAttributes.remove(obj);
    }

    /**
     * If this flag is set, the attribute can be written on the object while it
     * is not locked.
     * 
     * @param obj
     *            MDFBaseObjectImpl the object, which should be set
     * @param hasWriteAccessIfNotLocked
     *            boolean if it is true then the attribute may be written while
     *            the object is not locked
     * @param attrName
     *            the name of the attribute that should be changed
     */
    @Override
    public void setWriteAccessIfNotLocked(MDFBaseObjectImpl obj, boolean hasWriteAccessIfNotLocked, String attrName)
    {
        Set<String> currentAtrrs = writeAccessNotLockedAttributes.get(obj);
        if (hasWriteAccessIfNotLocked)
        {
            if (currentAtrrs == null)
            {
                currentAtrrs = new HashSet<String>();
                writeAccessNotLockedAttributes.put(obj, currentAtrrs);
            }
            currentAtrrs.add(attrName);
        }
        else
        {
            if (currentAtrrs != null)
            {
                currentAtrrs.remove(attrName);
            }
            removeTemporarilyNotWriteable(obj, attrName);
        }

    }

    /**
     * Returns true if the attribute may be written on the observed object while
     * it is not locked.
     * 
     * @param obj
     *            MDFBaseObjectImpl
     * @param attrName
     *            the attribute that should be tested to set
     */
    @Override
    public boolean hasWriteAccessIfNotLocked(MDFBaseObjectImpl obj, String attrName)
    {
        Set<String> currentAtrrs = writeAccessNotLockedAttributes.get(obj);
        if (currentAtrrs != null && currentAtrrs.contains(attrName))
        {
            return true;
        }
        return false;
    }

    /**
     * Resets all cached informations by replacing all maps storing different
     * kind of states with new ones. Before that, the rights management
     * initialized flag is cleared on all objects in rightsManagementObjects.
     */
    @Override
    public void clearAuthorityCaches()
    {
        if (rightsManagementObjects != null)
        {
            try
            {
                // Reset before the first pass so that only initializations happening while this
                // clear runs trigger the second pass.
                rightsInitDuringClear.set(false);
                clearingInProgress.set(true);
                for (MDFBaseObjectImpl object : rightsManagementObjects)
                {
                    object.setFlag(33554432, false);
                }
                // If another thread ran in meanwhile and used the
                // rightsManagementObjects, clear their flag again.
                if (rightsInitDuringClear.get())
                {
                    // The second pass covers objects initialized after the clearingInProgress
                    // check in setRightsManagementInitialized but before the first pass reached
                    // them.
                    for (MDFBaseObjectImpl object : rightsManagementObjects)
                    {
                        object.setFlag(33554432, false);
                    }
                }
            }
            catch (ConcurrentModificationException e)
            {
                // The thread dump records which threads were active when the set changed. The
                // exception is rethrown unchanged.
                Log.dumpThreads();
                throw e;
            }
            finally
            {
                // Both flags are reset even on failure, so later setRightsManagementInitialized
                // calls are not blocked.
                clearingInProgress.set(false);
                rightsInitDuringClear.set(false);
            }
        }
        // The maps are replaced, not cleared, so a set fetched from the old maps is no longer seen
        // by this provider.
        detachModelReferences();
    }

    @Override
    public void detachModelReferences()
    {
        // All maps are replaced without touching object flags. When this method is called
        // directly, flags 8, 16 and 33554432 stay set on the objects.
        readDeniedAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
        writeDeniedAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
        writeAccessNotLockedAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
        explicitWriteAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
        initializedAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
        rightsManagementObjects = Collections.synchronizedSet(new DirtyIteratingHashSet<MDFBaseObjectImpl>(
                                                                                                           MDFBaseObjectImpl.class));
        clearingInProgress.set(false);
        rightsInitDuringClear.set(false);
        resetTemporarilyNotWriteableAttributes();
    }

    @Override
    public void setTemporarilyNotWriteable(MDFBaseObjectImpl writeableElement, boolean tempReadOnly, String attrName)
    {
        // The map is recreated on demand if it was set to null. The other temporary-mark methods
        // carry the same guard.
        if (temporarilyNotWriteableAttributes == null)
        {
            resetTemporarilyNotWriteableAttributes();
        }
        // check if we have such kind of item in our cache
        Set<String> currentAtrrs = temporarilyNotWriteableAttributes.get(writeableElement);
        if (tempReadOnly)
        {
            if (currentAtrrs == null)
            {
                // no entry for the element yet, create the item
                currentAtrrs = new HashSet<String>();
                temporarilyNotWriteableAttributes.put(writeableElement, currentAtrrs);
            }
            currentAtrrs.add(attrName);
        }
        else
        {
            removeTemporarilyNotWriteable(writeableElement, attrName);
        }
    }

    @Override
    public boolean isTemporarilyNotWriteable(MDFBaseObjectImpl obj, String attrName)
    {
        if (temporarilyNotWriteableAttributes == null)
        {
            return false;
        }
        // check if we have such kind of item in our cache
        Set<String> currentAtrrs = temporarilyNotWriteableAttributes.get(obj);
        if (currentAtrrs == null || !currentAtrrs.contains(attrName))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * @param obj
     *            the object for which the attribute is removed
     * @param attrName
     *            the attribute of the object
     */
    private void removeTemporarilyNotWriteable(MDFBaseObjectImpl obj, String attrName)
    {
        if (temporarilyNotWriteableAttributes == null)
        {
            return;
        }
        // check, if we have such kind of item in our cache and remove it
        // (the map entry itself is kept)
        Set<String> currentAtrrs = temporarilyNotWriteableAttributes.get(obj);
        if (currentAtrrs != null)
        {
            // The emptied set stays in the map; write skips such entries.
            currentAtrrs.remove(attrName);
        }
    }

    /**
     * Removes all cache informations of the specific object
     * 
     * @param impl
     *            MDFBaseObjectImpl These attribute of these object should be
     *            removed
     */

    public void removeFromCache(MDFBaseObjectImpl impl)
    {
        // Object status flags, including 33554432, are left set on the object.
        readDeniedAttributes.remove(impl);
        temporarilyNotWriteableAttributes.remove(impl);
        writeDeniedAttributes.remove(impl);
        writeAccessNotLockedAttributes.remove(impl);
        explicitWriteAttributes.remove(impl);
        initializedAttributes.remove(impl);
        temporarilyNotWriteableAttributes.remove(impl);
        rightsManagementObjects.remove(impl);

    }

    @Override
    public void resetTemporarilyNotWriteableAttributes()
    {
        temporarilyNotWriteableAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
    }

    public IAccessFilterProvider getFilterAccessProvider()
    {
        return filterAccessProvider;
    }

    @Override
    public void write(OutputStream stream) throws IOException
    {
        // Nothing is written when there are no marks, not even the properties header.
        if (temporarilyNotWriteableAttributes == null || temporarilyNotWriteableAttributes.isEmpty())
        {
            return;
        }
        Set<Map.Entry<MDFBaseObjectImpl, Set<String>>> entries = temporarilyNotWriteableAttributes.entrySet();
        Properties props = new Properties();
        for (Map.Entry<MDFBaseObjectImpl, Set<String>> entry : entries)
        {
            // Keys must be MDFObject instances for this cast. The XMI ID becomes the property key.
            String uuid = ((MDFObject)entry.getKey()).getXMIID();
            Set<String> attributes = entry.getValue();
            // entries may be left empty after their attributes were removed
            if (attributes.isEmpty())
            {
                continue;
            }
            StringBuffer values = new StringBuffer();
            for (String attr : attributes)
            {
                values.append(attr).append(',');
            }
            // The names are joined with commas and the trailing comma is dropped, e.g. {name,
            // type} gives "name,type". The order follows set iteration.
            props.setProperty(uuid, values.substring(0, values.length() - 1));
        }
        props.store(stream, "Attributes per artifact marked as currently read only.");
    }

    @Override
    public void read(InputStream stream, MDFOutermostPackage mdfop) throws IOException
    {
        Properties props = new Properties();
        // Entries are merged into the current marks; existing marks are not cleared first.
        props.load(stream);
        for (Map.Entry<?, ?> entry : props.entrySet())
        {
            String key = (String)entry.getKey();
            if (temporarilyNotWriteableAttributes == null)
            {
                resetTemporarilyNotWriteableAttributes();
            }
            // Elements whose XMI ID is unknown to the given package are skipped without notice.
            MDFObject element = mdfop.getElementByXmiId(key);
            if (element != null)
            {
                Set<String> attributes = temporarilyNotWriteableAttributes.get(element);
                if (attributes == null)
                {
                    attributes = new HashSet<String>();
                    temporarilyNotWriteableAttributes.put((MDFBaseObjectImpl)element, attributes);
                }
                // The comma list produced by write is split back into attribute names.
                attributes.addAll(Arrays.asList(((String)entry.getValue()).split(",")));
            }
        }
    }
}
