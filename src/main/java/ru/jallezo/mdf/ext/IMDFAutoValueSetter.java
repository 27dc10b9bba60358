package ru.jallezo.mdf.ext;

import java.util.Date;

/**
 * Fills features that are tagged as auto value (creation, last modification, check-out, id)
 * when the object is created, changed or checked out. Registered as a service.
 */
public interface IMDFAutoValueSetter
{
	/**
	 * @param object the object whose feature is filled
	 * @param featureName the feature to fill, or <code>null</code> for all features of the kind
	 * @param autoValueKind the auto value tag that triggered the call
	 */
	void setAutoValue(MDFObject object, String featureName, MDFTag autoValueKind);

	/**
	 * Tells the setter that an auto value (e.g. an id) of the object was changed to the given
	 * value.
	 */
	void autoValueChanged(MDFObject object, String featureName, MDFTag autoValueKind, long newValue);

	/**
	 * Sets the auto values of the kind on the parents of the object, for objects whose changes are
	 * propagated to their parent.
	 */
	void propagateAutoValueToParent(MDFObject object, MDFTag autoValueKind);

	/**
	 * @return the user name to write into auto values, or <code>null</code> to leave the choice
	 *         to others
	 */
	String getUserName(MDFOutermostPackage outermostPackage);

	/**
	 * @return the time of the running operation to write into auto values, or <code>null</code>
	 *         to leave the choice to others
	 */
	Date getOperationExecutionTime(MDFOutermostPackage outermostPackage);
}
