/*
 * Turns membership changes of meta-attribute proxies into calls on an owned
 * MDFClassLocalizedAttributesUpdaterTemporaryCopy, passing string IDs and a flag instead of model
 * objects. The attribute ID and the meta-class ID are both read through the same identifiable-ID
 * feature, and the subtypes flag is read from the attribute's immediate composite. Objects with an
 * unexpected composite type or value types are ignored.
 */
package ru.jallezo.mdf.impl.localization;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

public class MetaAttributeLocalizedAttributesUpdaterTemporaryCopy {
	
	/**
	 * Created once in the constructor and owned by this instance; every add and remove goes
	 * through it.
	 */
	private MDFClassLocalizedAttributesUpdaterTemporaryCopy _localizedAttributesUpdater;
	
	private Class<?> _metaClassAuthorityProxyClass;
	private MDFFeatureInfo _identifiableArtefactIDRelationInfo;
	private MDFFeatureInfo _metaClassProxyConsiderSubtypesRelationInfo;
	
	/**
	 * All three arguments must be non-null, because updateAttributeProxy dereferences them without
	 * further checks.
	 */
	public MetaAttributeLocalizedAttributesUpdaterTemporaryCopy(Class<?> metaClassAuthorityProxyClass,
			MDFFeatureInfo identifiableArtefactIDRelationInfo, MDFFeatureInfo metaClassProxyConsiderSubtypesRelationInfo) {
		Objects.requireNonNull(metaClassAuthorityProxyClass);
		Objects.requireNonNull(identifiableArtefactIDRelationInfo);
		Objects.requireNonNull(metaClassProxyConsiderSubtypesRelationInfo);
		
		_identifiableArtefactIDRelationInfo = identifiableArtefactIDRelationInfo;
		_metaClassAuthorityProxyClass = metaClassAuthorityProxyClass;
		_metaClassProxyConsiderSubtypesRelationInfo = metaClassProxyConsiderSubtypesRelationInfo;
		
		_localizedAttributesUpdater = new MDFClassLocalizedAttributesUpdaterTemporaryCopy();
	}
	
	/**
	 * Reads the ID from the attribute itself, so the attribute must already carry its current ID.
	 */
	public void addToCache(MDFObject attribute) {
		if (attribute != null) {
			Object attributeID = attribute.mdfGetValue(_identifiableArtefactIDRelationInfo);
			updateAttributeProxy(attribute, attributeID, true);
		}
	}
	
	/**
	 * Uses the supplied ID instead of reading it from the attribute, so it can differ from the
	 * attribute's current value.
	 */
	public void addToCache(MDFObject attribute, Object attributeID) {
		updateAttributeProxy(attribute, attributeID, true);
	}
	
	public void removeFromCache(MDFObject attribute) {
		if (attribute != null) {
			Object attributeID = attribute.mdfGetValue(_identifiableArtefactIDRelationInfo);
			updateAttributeProxy(attribute, attributeID, false);
		}
	}
	
	public void removeFromCache(MDFObject attribute, Object attributeID) {
		updateAttributeProxy(attribute, attributeID, false);
	}
	
	private void updateAttributeProxy(MDFObject attribute, Object attributeID, boolean add) {
		// A null attribute is ignored.
		if (attribute == null) {
			return;
		}
		// The owning composite provides the meta-class ID and the subtypes flag; an uncontained
		// proxy, or one whose composite is not a meta-class authority proxy, is skipped.
		final MDFObject metaClassAuthorityProxy = attribute.refImmediateComposite();
		if (!_metaClassAuthorityProxyClass.isInstance(metaClassAuthorityProxy)) {
			return;
		}
		final Object idAsObject = metaClassAuthorityProxy.mdfGetValue(_identifiableArtefactIDRelationInfo);
		final Object considerSubtypesAsObject = metaClassAuthorityProxy.mdfGetValue(_metaClassProxyConsiderSubtypesRelationInfo);
		// Forwarding needs a String attribute ID, a String meta-class ID and a Boolean flag; any
		// other combination, including null, is silently a no-op.
		if (attributeID instanceof String) {
			if ((idAsObject instanceof String) && (considerSubtypesAsObject instanceof Boolean)) {
				if (add) {
					_localizedAttributesUpdater.addToCache((String) attributeID, (String) idAsObject, ((Boolean) considerSubtypesAsObject).booleanValue(),
							attribute.mdfGetOutermostPackage());
				} else {
					_localizedAttributesUpdater.removeFromCache((String) attributeID, (String) idAsObject, ((Boolean) considerSubtypesAsObject).booleanValue(),
							attribute.mdfGetOutermostPackage());
				}
			}
		}
	}
}
