/*
 * A rich text rebuilt from saved data that also carries a new file id. It can hand back its
 * identifying fields as a RestoredRichTextData.
 */
package ru.jallezo.mdf.impl;


import vi.mdf.nodsl.modeling.internal.richtext.IRestoredMDFRichText;

public class RestoredMDFRichText extends MDFRichTextImpl implements IRestoredMDFRichText
{
	private String _newFileID;

	@SuppressWarnings("deprecation")
	public RestoredMDFRichText(MDFRichText mdfRichText)
	{
		super(mdfRichText);
		// The argument is cast to MDFRichTextImpl, so any other MDFRichText implementation throws
		// ClassCastException. Unsaved content and HTML contents are copied after the superclass
		// copy.
		setUnsavedContent(((MDFRichTextImpl) mdfRichText).getUnsavedContent());
		setHTMLContents(((MDFRichTextImpl) mdfRichText).getHTMLContents());
	}

	@SuppressWarnings("deprecation")
	RestoredMDFRichText(String uuid, String fileId, String checkSum, String plainText)
	{
		super(plainText, uuid, fileId, checkSum, false);
	}

	@Override
	public void setNewFileId(String newFileId)
	{
		_newFileID = newFileId;
	}

	public String getNewFileID()
	{
		return _newFileID;
	}

	/**
	 * Combines construction with setNewFileId, so the new file id is set before the object is
	 * returned.
	 */
	protected static RestoredMDFRichText createRichText(String uuid, String fileId, String checkSum, String plainText, String newFileId)
	{
		RestoredMDFRichText restoredMDFRichText = new RestoredMDFRichText(uuid, fileId, checkSum, plainText);
		restoredMDFRichText.setNewFileId(newFileId);
		return restoredMDFRichText;
	}

	public RestoredRichTextData getData()
	{
		// Snapshot of the five fields; the new file id is null if it was never set.
		RestoredRichTextData data = new RestoredRichTextData();
		data.setUuid(getUUID());
		data.setFileId(getFileId());
		data.setChecksum(getCheckSum());
		data.setPlainText(getPlainText());
		data.setNewFileId(getNewFileID());
		return data;
	}

}
