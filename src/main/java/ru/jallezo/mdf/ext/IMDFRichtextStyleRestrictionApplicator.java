package ru.jallezo.mdf.ext;

import org.w3c.dom.Document;

/**
 * Service that removes the stylings that are not allowed from a rich text document.
 */
public interface IMDFRichtextStyleRestrictionApplicator
{
	/**
	 * @return true if the document was changed
	 */
	boolean removeRestrictedStyles(Document document);
}
