/*
 * Holds a rich text value rebuilt from an existing MDFRichText or from a RestoredRichTextData,
 * adding a new file id next to the inherited plain text, UUID, file id and checksum.
 */
package ru.jallezo.mdf.impl;

public class RestoredMDFRichText extends MDFRichText
{
	private String newFileId;

	/**
	 * Copies rich data and attributes too, but not a new file id, which stays null until
	 * setNewFileId.
	 */
	public RestoredMDFRichText(MDFRichText mdfRichText)
	{
		super(mdfRichText.getPlainText(), mdfRichText.getUUID(), mdfRichText.getFileId(), mdfRichText.getCheckSum());
		setRichData(mdfRichText.getRichData());
		setRichAttributes(mdfRichText.getRichAttributes());
	}

	private RestoredMDFRichText(String uuid, String fileId, String checkSum, String plainText)
	{
		super(plainText, uuid, fileId, checkSum);
	}

	public void setNewFileId(String newFileId)
	{
		this.newFileId = newFileId;
	}

	public String getNewFileID()
	{
		return newFileId;
	}

	/**
	 * Used by RestoredRichTextData; the result has no rich data or attributes set.
	 */
	protected static RestoredMDFRichText createRichText(String uuid, String fileId, String checkSum, String plainText, String newFileId)
	{
		RestoredMDFRichText restoredMDFRichText = new RestoredMDFRichText(uuid, fileId, checkSum, plainText);
		restoredMDFRichText.setNewFileId(newFileId);
		return restoredMDFRichText;
	}

	/**
	 * Leaves out rich data and attributes, so a round trip through getRestoredRichText keeps only
	 * the five string fields.
	 */
	public RestoredRichTextData getData()
	{
		RestoredRichTextData data = new RestoredRichTextData();
		data.setUuid(getUUID());
		data.setFileId(getFileId());
		data.setChecksum(getCheckSum());
		data.setPlainText(getPlainText());
		data.setNewFileId(getNewFileID());
		return data;
	}
}
