/*
 * Carries the five string fields of a restored rich text and rebuilds a RestoredMDFRichText from
 * them.
 */
package ru.jallezo.mdf.impl;

public class RestoredRichTextData
{
	private String newFileId;
	private String plainText;


	public void setUuid(String uuid)
	{
		_uuid = uuid;
	}

	public void setFileId(String fileId)
	{
		this._fileId = fileId;
	}

	public void setChecksum(String checksum)
	{
		this._checkSum = checksum;
	}

	public void setPlainText(String plainText)
	{
		this.plainText = plainText;
	}

	public void setNewFileId(String newFileId)
	{
		this.newFileId = newFileId;
	}

	private String _checkSum;

	public String getUuid()
	{
		return _uuid;
	}

	public String getFileId()
	{
		return _fileId;
	}

	public String getCheckSum()
	{
		return _checkSum;
	}

	public String getNewFileID()
	{
		return newFileId;
	}

	public String getPlainText()
	{
		return plainText;
	}

	private String _fileId;
	private String _uuid;


	/**
	 * Passes the fields in the order createRichText expects: uuid, file id, checksum, plain text,
	 * then new file id. Any field that was never set is passed as null.
	 */
	public RestoredMDFRichText getRestoredRichText()
	{
		return RestoredMDFRichText.createRichText(_uuid, _fileId, _checkSum, plainText, newFileId);
	}


}
