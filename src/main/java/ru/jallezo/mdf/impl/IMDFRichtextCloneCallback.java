package ru.jallezo.mdf.impl;

import java.util.Locale;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Clones one rich text value of an artifact while the artifact is cloned (see
 * MDFObjectImpl#internalCloneRichText, called from the generated clone methods).
 */
public interface IMDFRichtextCloneCallback {

	/**
	 * @param source the artifact that holds the rich text
	 * @param attributeInfo the attribute that holds the rich text
	 * @param richText the rich text to clone
	 * @param locale the locale of a localized value, or null for a plain rich text
	 * @return the clone of the rich text
	 */
	MDFRichText cloneRichtext(MDFObject source, MDFAttributeInfo attributeInfo, MDFRichText richText, Locale locale);
}
