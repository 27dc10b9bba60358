package vi.mdf.nodsl.modeling.internal.richtext;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * A rich text restored from a backup, which gets a new file id when it is stored again.
 */
public interface IRestoredMDFRichText extends MDFRichText
{
	/**
	 * The file id the rich text is stored under when it is stored again.
	 */
	void setNewFileId(String newFileId);
}
