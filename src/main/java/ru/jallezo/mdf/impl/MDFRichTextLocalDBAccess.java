/*
 * Replaces the stored copy of one rich text in the local database. It first removes any entry
 * found under the text's outermost package and UUID, then streams the given zip bytes in as
 * compressed files under that same UUID and package. SQL and I/O errors reach the caller.
 */
package ru.jallezo.mdf.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;

import vi.mdf.nodsl.modeling.internal.richtext.IRichTextLocalDBAccess;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

/**
 * See {@link IRichTextLocalDBAccess} for documentation.
 */
public class MDFRichTextLocalDBAccess implements IRichTextLocalDBAccess
{

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.internal.richtext.IRichTextLocalDBAccess#storeRichTextInLocalDatabase(byte[], vi.mdf.nodsl.modeling.richtext.MDFRichText)
     */
    @Override
    public void storeRichTextInLocalDatabase(byte[] richTextZipFile, MDFRichText richText) throws SQLException, IOException
    {
        // Removing first, with the same package and UUID as the insert below, makes this a replace
        // and not an add. If the insert then fails, the removal is not undone here.
        MDFRichTextLocalDataBaseManager.removeRichText(richText.getOutermostPackage(), richText.getUUID());
        // Try-with-resources closes the stream even when the insert throws.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(richTextZipFile))
        {
            MDFRichTextLocalDataBaseManager.insertCompressedRichTextFiles(richText.getUUID(), bis, richText.getOutermostPackage());
        }
    }

}
