package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

/**
 * Reacts on the change of a feature tagged with its id.
 */
public interface IFeatureChangeCallback {

	/** Whether the callback works for the outermost package. */
	boolean isActive(MDFOutermostPackage outermostPackage);

	/**
	 * @param source                 the changed object
	 * @param otherObjectOfRelation  the object at the other end of a changed relation (else null)
	 * @param featureInfo            the changed feature
	 */
	void execute(MDFObject source, MDFObject otherObjectOfRelation, MDFFeatureInfo featureInfo);
}
