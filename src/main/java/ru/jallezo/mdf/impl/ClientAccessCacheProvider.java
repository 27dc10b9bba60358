/*
 * Keeps access state for model objects at two levels. Object-level read, write and
 * rights-management settings are stored as status flags on the object itself. Attribute-level
 * settings are kept in maps from each object to a set of attribute names. Each attribute setter
 * adds the name for one value and removes it for the other. Each query treats a missing object or
 * name as its default, so unknown objects are readable and writable but not explicitly writable or
 * initialized. The temporarily-not-writeable map is the only one that clearAuthorityCaches keeps
 * and the only one that write and read persist.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jmi.reflect.IAccessRestricted;

import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class ClientAccessCacheProvider implements IAccessCacheProvider {
   /**
    * Attribute names whose read access was turned off; a name here also makes
    * hasWriteAccess(object, attribute) return false.
    */
   private Map<IAccessRestricted, Set<String>> _invisibleAttributes;
   /**
    * Names denied write access at attribute level; hasWriteAccess(object, attribute) reads this
    * map without consulting the object-level write flag.
    */
   private Map<IAccessRestricted, Set<String>> _notWritableAttributes;
   private Map<IAccessRestricted, Set<String>> _writableIfNoCheckedOutAttributes;
   /**
    * Names granted explicit write access; only hasExplicitWriteAccess reads them, so they do not
    * feed into hasWriteAccess(object, attribute).
    */
   private Map<IAccessRestricted, Set<String>> _explicitlyWritableAttributes;
   /**
    * Names marked initialized; setAttributeInitialized changes this map only while holding
    * _attributeSync.
    */
   private Map<IAccessRestricted, Set<String>> _initializedAttributes;
   private Map<IAccessRestricted, Set<String>> _writableDuringCreationAttributes;
   /**
    * Created once here rather than in detachModelReferences, so clearAuthorityCaches leaves these
    * marks in place; only resetTemporarilyNotWriteableAttributes replaces this map.
    */
   private Map<IAccessRestricted, Set<String>> _temporarilyNotWriteableAttributes = new HashMap<IAccessRestricted, Set<String>>();

   /**
    * Consulted by hasReadAccess(object) for MDFObject instances whose read flag is already set, so
    * it can only hide an object, never make it readable.
    */
   private IAccessFilterProvider _filterAccessProvider = new AccessFilterProvider();

   /**
    * Verwaltung der initialisierten Attribute;
    */
   private Object _attributeSync = new Object();


   /**
    * Builds every map except the temporary one through clearAuthorityCaches; the setters and
    * queries rely on these maps already existing.
    */
   public ClientAccessCacheProvider() {
      this.clearAuthorityCaches();
   }

   @Override
   public void setReadAccess(IAccessRestricted object, boolean readAccess) {
      // Object-level read access lives as status flag 8 on the object, not in this cache, so
      // clearAuthorityCaches does not reset it; the object also notifies its listeners.
      object.handleFlagSetAndNotifyListener(8, readAccess);
   }

   @Override
   public boolean hasReadAccess(IAccessRestricted object) {
      boolean hasReadAccess = ObjectStatusFlagsUtil.containsFlags(object.getObjectStatusFlags(), 8);
      // For non-MDFObject objects the flag alone decides; for an MDFObject with the flag set, the
      // filter provider has the final say, and a cleared flag is never overridden.
      if (hasReadAccess && this._filterAccessProvider != null && object instanceof MDFObject) {
         return this._filterAccessProvider.isVisible(object);
      }
      return hasReadAccess;
   }

   @Override
   public void setReadAccess(IAccessRestricted object, boolean readAccess, String attribute) {
      Set<String> attributes = this._invisibleAttributes.get(object);
      // Turning read access off adds the name, creating the set on first use; turning it on only
      // removes the name and leaves a possibly empty set in the map. Example: setReadAccess(o,
      // false, "name") makes hasReadAccess(o, "name") return false, and setReadAccess(o, true,
      // "name") restores true.
      if (readAccess == false) {
         if (attributes == null) {
            attributes = new HashSet<String>();
            this._invisibleAttributes.put(object, attributes);
         }
         attributes.add(attribute);
      }
      else {
         if (attributes != null) {
            attributes.remove(attribute);
         }
      }
   }

   @Override
   public boolean hasReadAccess(IAccessRestricted object, String attribute) {
      // An unknown object or name counts as readable; only an earlier setReadAccess with false
      // hides an attribute.
      Set<String> attributes = this._invisibleAttributes.get(object);
      if (attributes != null && attributes.contains(attribute)) {
         return false;
      }
      return true;
   }

   @Override
   public void setWriteAccess(IAccessRestricted object, boolean writeAccess) {
      // Same scheme as the object-level read setter, using status flag 16.
      object.handleFlagSetAndNotifyListener(16, writeAccess);
   }

   @Override
   public boolean hasWriteAccess(IAccessRestricted object) {
      // Only the object's flag is checked here; none of the attribute-level maps are consulted.
      return ObjectStatusFlagsUtil.containsFlags(object.getObjectStatusFlags(), 16);
   }

   @Override
   public void setWriteAccess(IAccessRestricted object, boolean writeAccess, String attribute) {
      // Same pattern as the attribute read setter: false adds the name to the deny set, true
      // removes it.
      Set<String> attributes = this._notWritableAttributes.get(object);
      if (writeAccess == false) {
         if (attributes == null) {
            attributes = new HashSet<String>();
            this._notWritableAttributes.put(object, attributes);
         }
         attributes.add(attribute);
      } else {
         if (attributes != null) {
            attributes.remove(attribute);
         }
      }
   }

   @Override
   public boolean hasWriteAccess(IAccessRestricted object, String attribute) {
      // The attribute is writable only if it appears in none of the four sets checked below; a
      // missing set raises no objection, so an object that was never configured yields true.
      Set<String> invisibleAttributes = this._invisibleAttributes.get(object);
      Set<String> notWritableAttributes = this._notWritableAttributes.get(object);
      Set<String> writeableDuringCreation = this._writableDuringCreationAttributes.get(object);

      if (
           checkAttributeWriteAccess(invisibleAttributes, attribute) &&
               checkAttributeWriteAccess(notWritableAttributes, attribute) &&
               checkAttributeWriteAccess(writeableDuringCreation, attribute) &&
               checkAttributeWriteAccess(this._temporarilyNotWriteableAttributes.get(object), attribute)
      ) {
         return true;
      }
      return false;
   }

   /**
    * Returns false only when the set exists and holds the name; a null set passes.
    */
   private static boolean checkAttributeWriteAccess(Set<String> attributeSet, String attribute) {
      if (attributeSet != null && attributeSet.contains(attribute)) {
         return false;
      }
      return true;
   }


   @Override
   public void setExplicitWriteAccess(IAccessRestricted object, boolean explicitWriteAccess, String attribute) {
      Set<String> attributes = this._explicitlyWritableAttributes.get(object);
      // Opposite polarity to the deny setters: true adds the name to the grant set, false removes
      // it.
      if (explicitWriteAccess == true) {
         if (attributes == null) {
            attributes = new HashSet<String>();
            this._explicitlyWritableAttributes.put(object, attributes);
         }
         attributes.add(attribute);
      }
      else { // explicitWriteAccess == false
         if (attributes != null) {
            attributes.remove(attribute);
         }
      }
   }


   @Override
   public void setWriteAccessDuringCreation(IAccessRestricted object, boolean writeAccess, String attribute) {
      // Creates the map if it is null, so the lookup below cannot fail.
      if (this._writableDuringCreationAttributes == null) {
         this.resetWritableDuringCreationAttributes();
      }

      Set<String> attributes = this._writableDuringCreationAttributes.get(object);
      if (writeAccess == true) {
         if (attributes == null) {
            attributes = new HashSet<String>();
            this._writableDuringCreationAttributes.put(object, attributes);
         }
         attributes.add(attribute);
      }
      else { // writeAccess == false
         if (attributes != null) {
            attributes.remove(attribute);
         }
      }
   }



   @Override
   public boolean hasExplicitWriteAccess(IAccessRestricted object, String attribute) {
      // False unless the name was granted through setExplicitWriteAccess and not revoked since.
      Set<String> attributes = this._explicitlyWritableAttributes.get(object);
      if (attributes != null && attributes.contains(attribute)) {
         return true;
      }
      return false;
   }


   @Override
   public boolean hasWriteAccessDuringCreation(IAccessRestricted object, String attribute) {
      // False for unknown objects and names, and after clearAuthorityCaches or
      // resetWritableDuringCreationAttributes.
      Set<String> attributes = this._writableDuringCreationAttributes.get(object);
      if (attributes != null && attributes.contains(attribute)) {
         return true;
      }
      return false;
   }


   @Override
   public void setRightsManagementInitialized(IAccessRestricted object, boolean initialized) {
      // Stored as a status flag on the object through setFlag rather than
      // handleFlagSetAndNotifyListener, so it is kept outside these maps.
      object.setFlag(33554432, initialized);
   }

   @Override
   public boolean isRightsManagementInitialized(IAccessRestricted object) {
      return ObjectStatusFlagsUtil.containsFlags(object.getObjectStatusFlags(), 33554432);
   }

   @Override
   public void setAttributeInitialized(IAccessRestricted object, String attribute, boolean initialized) {
      Set<String> attributes;
      // The lookup, the set creation and the change happen under one lock, so two callers cannot
      // each create a set for the same object and lose one of the two updates.
      synchronized (this._attributeSync) {
         attributes = this._initializedAttributes.get(object);
         if (initialized) {
            if (attributes == null) {
               attributes = new HashSet<String>();
               this._initializedAttributes.put(object, attributes);
            }
            attributes.add(attribute);
         } else {
            if (attributes != null) {
               attributes.remove(attribute);
            }
         }
      }
   }

   @Override
   public boolean isAttributeInitialized(IAccessRestricted object, String attribute) {
      // Defaults to false for an object or name never marked.
      Set<String> attributes = this._initializedAttributes.get(object);
      if (attributes != null && attributes.contains(attribute)) {
         return true;
      }
      return false;
   }

   @Override
   public void clearInitializedAttributes(IAccessRestricted object) {
      // Drops this object's entries from five maps; its if-not-locked and
      // temporarily-not-writeable entries remain.
      this._initializedAttributes.remove(object);
      this._notWritableAttributes.remove(object);
      this._invisibleAttributes.remove(object);
      this._explicitlyWritableAttributes.remove(object);
      this._writableDuringCreationAttributes.remove(object);
   }

   @Override
   public void setWriteAccessIfNotLocked(IAccessRestricted object, boolean writeAccessIfNotLocked, String attribute) {
      // Same grant-set pattern: true adds the name, false removes it, creating the set only when
      // adding.
      Set<String> attributes = this._writableIfNoCheckedOutAttributes.get(object);
      if (writeAccessIfNotLocked == true) {
         if (attributes == null) {
            attributes = new HashSet<String>();
            this._writableIfNoCheckedOutAttributes.put(object, attributes);
         }
         attributes.add(attribute);
      }
      else { // writeAccessIfNotLocked == false
         if (attributes != null) {
            attributes.remove(attribute);
         }
      }
   }

   @Override
   public boolean hasWriteAccessIfNotLocked(IAccessRestricted object, String attribute) {
      // False unless the name was added through setWriteAccessIfNotLocked.
      Set<String> attributes = this._writableIfNoCheckedOutAttributes.get(object);
      if (attributes != null && attributes.contains(attribute)) {
         return true;
      }
      return false;
   }

   @Override
   public void clearAuthorityCaches() {
      // All of the work is done in detachModelReferences.
      this.detachModelReferences();
   }

   public void detachModelReferences() {
      // Replaces the maps rather than clearing them, which drops every attribute-level entry
      // except the temporary marks and releases the model objects held as keys; the status flags
      // on those objects are untouched.
      this._invisibleAttributes = new HashMap<IAccessRestricted, Set<String>>();
      this._notWritableAttributes = new HashMap<IAccessRestricted, Set<String>>();
      this._writableIfNoCheckedOutAttributes = new HashMap<IAccessRestricted, Set<String>>();
      this._explicitlyWritableAttributes = new HashMap<IAccessRestricted, Set<String>>();
      this._initializedAttributes = new HashMap<IAccessRestricted, Set<String>>();

      this.resetWritableDuringCreationAttributes();
   }

   /**
    * Removes one object from the six maps that detachModelReferences rebuilds, while leaving its
    * temporarily-not-writeable marks in place.
    */
   public void removeFromCache(IAccessRestricted toBeRemoved) {
      this._invisibleAttributes.remove(toBeRemoved);
      this._notWritableAttributes.remove(toBeRemoved);
      this._writableIfNoCheckedOutAttributes.remove(toBeRemoved);
      this._explicitlyWritableAttributes.remove(toBeRemoved);
      this._initializedAttributes.remove(toBeRemoved);
      this._writableDuringCreationAttributes.remove(toBeRemoved);
   }

   /**
    * Also used by setWriteAccessDuringCreation when the map is null.
    */
   public void resetWritableDuringCreationAttributes() {
      this._writableDuringCreationAttributes = new HashMap<IAccessRestricted, Set<String>>();
   }


   public IAccessFilterProvider getFilterAccessProvider() {
      return this._filterAccessProvider;
   }

   @Override
   public void setTemporarilyNotWriteable(IAccessRestricted object, boolean notWriteable, String attribute) {
      // True adds the name to the object's temporary set, creating the set first if needed; false
      // only removes the name.
      Set<String> attributes = this._temporarilyNotWriteableAttributes.get(object);
      if (notWriteable) {
         if (attributes == null) {
            attributes = new HashSet<String>();
            this._temporarilyNotWriteableAttributes.put(object, attributes);
         }
         attributes.add(attribute);
      } else if (attributes != null) {
         attributes.remove(attribute);
      }
   }

   @Override
   public boolean isTemporarilyNotWriteable(IAccessRestricted object, String attribute) {
      Set<String> attributes = this._temporarilyNotWriteableAttributes.get(object);
      // False for unknown objects and names.
      return attributes != null && attributes.contains(attribute);
   }

   @Override
   public void resetTemporarilyNotWriteableAttributes() {
      // The only way to drop all temporary marks, since clearAuthorityCaches does not touch this
      // map.
      this._temporarilyNotWriteableAttributes = new HashMap<IAccessRestricted, Set<String>>();
   }

   /**
    * Writes the temporarily not writeable attributes as properties: xmi id of the artifact to the
    * comma-separated attribute names. Nothing is written when there are none.
    */
   @Override
   public void write(OutputStream stream) throws IOException {
      // Each key is cast to MDFObject, and its XMI id becomes the property key. Empty sets, which
      // removals leave behind, are skipped, and if no property remains nothing is written.
      // Example: an object with id X1 marked for a and b gives X1=a,b, with the names in the set's
      // iteration order.
      Properties props = new Properties();
      for (Map.Entry<IAccessRestricted, Set<String>> entry : this._temporarilyNotWriteableAttributes.entrySet()) {
         if (!entry.getValue().isEmpty()) {
            props.setProperty(((MDFObject) entry.getKey()).getXMIID(), String.join(",", entry.getValue()));
         }
      }
      if (!props.isEmpty()) {
         props.store(stream, "Attributes per artifact marked as currently read only.");
      }
   }

   /**
    * Adds the marks written by {@link #write(OutputStream)}; artifacts unknown to the package are
    * skipped.
    */
   @Override
   public void read(InputStream stream, MDFOutermostPackage mdfop) throws IOException {
      // Each key is looked up as an XMI id in the given package, and unknown ids are ignored. Each
      // comma-separated name goes through setTemporarilyNotWriteable, so existing marks are kept
      // and repeated names change nothing. Example: X1=a,b marks a and b on the element with id
      // X1.
      Properties props = new Properties();
      props.load(stream);
      for (Map.Entry<Object, Object> entry : props.entrySet()) {
         MDFObject element = mdfop.getElementByXmiId((String) entry.getKey());
         if (element != null) {
            for (String attribute : Arrays.asList(((String) entry.getValue()).split(","))) {
               this.setTemporarilyNotWriteable(element, true, attribute);
            }
         }
      }
   }
}
