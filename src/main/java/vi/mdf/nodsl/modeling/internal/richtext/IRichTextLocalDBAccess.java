package vi.mdf.nodsl.modeling.internal.richtext;

import java.io.IOException;
import java.sql.SQLException;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Stores rich texts in the local rich text database of their model.
 */
public interface IRichTextLocalDBAccess
{
	/** Replaces the files of richText in the local database by the files of the zip richTextZipFile. */
	void storeRichTextInLocalDatabase(byte[] richTextZipFile, MDFRichText richText) throws SQLException, IOException;
}
