package vellavex.mdf.filesupport.richtext;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.impl.MDFRichText;

import vellavex.utilities.status.IResultStatus;

/**
 * Loads rich text content stored in the database for an MDFRichText object.
 */
public interface IRichTextTransferService {

	/**
	 * loads the rich text direct from the database
	 * 
	 * @param mdfRicHText
	 *            the richText object
	 * @param monitor
	 *            the progress monitor
	 */
	void loadRichTextFromDB(MDFRichText mdfRicHText, IProgressMonitor monitor);

	/**
	 * loads the status content from database
	 * 
	 * @param mdfRicHText
	 *            the richText object
	 * @return IResultStatus that either contain the rtf content or an empty string in the SUCCESS case, in the FAILED cases null
	 *         and an error wrapper object if the load fails and TIMED_OUT if the read operation has timed out
	 */
	IResultStatus<String> loadRichTextContentFromDB(MDFRichText mdfRicHText);
}
