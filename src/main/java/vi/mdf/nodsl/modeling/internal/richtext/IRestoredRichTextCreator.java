package vi.mdf.nodsl.modeling.internal.richtext;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Service that makes restored rich texts.
 */
public interface IRestoredRichTextCreator
{
	/** A restored copy of mdfRichText. */
	IRestoredMDFRichText createRestoredMDFRichText(MDFRichText mdfRichText);

	/** A restored rich text with these values; newFileId is the file id it is stored under again. */
	IRestoredMDFRichText createRestoredMDFRichText(String uuid, String fileId, String checkSum, String plainText, String newFileId);
}
