package ru.jallezo.mdf.ext;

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
}
