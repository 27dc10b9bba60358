/*
 * Factory behind IRestoredRichTextCreator that builds RestoredMDFRichText objects, either as a
 * copy of an existing rich text or from stored fields plus a new file id.
 */
package ru.jallezo.mdf.impl;

import vi.mdf.nodsl.modeling.internal.richtext.IRestoredMDFRichText;
import vi.mdf.nodsl.modeling.internal.richtext.IRestoredRichTextCreator;

public class RestoredMDFRichTextCreator implements IRestoredRichTextCreator
{

	public IRestoredMDFRichText createRestoredMDFRichText(MDFRichText mdfRichText)
	{
		return new RestoredMDFRichText(mdfRichText);
	}

	public IRestoredMDFRichText createRestoredMDFRichText(String uuid, String fileId, String checkSum, String plainText, String newFileId)
	{
		// Same steps as RestoredMDFRichText.createRichText, done here through the interface type.
		IRestoredMDFRichText rt = new RestoredMDFRichText(uuid, fileId, checkSum, plainText);
		rt.setNewFileId(newFileId);
		return rt;
	}

}
