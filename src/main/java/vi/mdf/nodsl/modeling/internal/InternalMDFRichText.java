package vi.mdf.nodsl.modeling.internal;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The framework's side of a rich text value: what happens when it is set on or replaced in a
 * model object.
 */
public interface InternalMDFRichText
{
	/**
	 * Takes the rich text into the model: imports its files into the model's local rich text
	 * database where needed; gives the rich text to store as the attribute value.
	 */
	InternalMDFRichText handleNewRichText(MDFOutermostPackage outermostPackage);

	/** Marks the rich text as a candidate for removal from the local database (it was replaced). */
	void markRichTextAsCandidateForCleanup();
}
