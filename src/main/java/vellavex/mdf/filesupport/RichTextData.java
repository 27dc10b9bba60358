package vellavex.mdf.filesupport;

import vellavex.utilities.Pair;

import java.util.Map;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Simple class to contain rich text data. Non immutable (restored rich text)!
 * 
 */
public final class RichTextData {

	private MDFRichText restoredRichText;	
	private String _fileId;
	private String _checkSum;
	/**
	 * The first element is the size. The map assigns to each contained file name its bytes and a
	 * flag. The arrays are stored as given, without copying, so changes made by the caller can be
	 * seen here.
	 */
	private Pair<Long, Map<String, Pair<byte[], Boolean>>> sizeAndContent;

	/**
	 * Constructor.
	 * 
	 * @param restoredRichText
	 *            the restored rich text
	 * @param fileId
	 *            the unique file id
	 * @param checkSum
	 *            the checksum
	 * @param sizeAndContent
	 *            the size and the contained files by name
	 */
	public RichTextData(
			MDFRichText restoredRichText, String fileId, String checkSum,
			Pair<Long, Map<String, Pair<byte[], Boolean>>> sizeAndContent) {
		this.restoredRichText = restoredRichText;
		this._fileId = fileId;
		this._checkSum = checkSum;
		this.sizeAndContent = sizeAndContent;
	}

	public MDFRichText getRestoredRichText() {
		return this.restoredRichText;
	}

	public String getFileId() {
		return this._fileId;
	}

	public String getCheckSum() {
		return this._checkSum;
	}

	public Pair<Long, Map<String, Pair<byte[], Boolean>>> getSizeAndContent() {
		return this.sizeAndContent;
	}
	
}
