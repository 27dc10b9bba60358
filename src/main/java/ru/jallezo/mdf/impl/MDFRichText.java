package ru.jallezo.mdf.impl;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;

/**
 * Ein Rich-Text als Attributwert: Klartext, formatierter Inhalt (Dateien nach Namen), HTML-Vorschau
 * und Eigenschaften. Der Inhalt liegt in der lokalen Rich-Text-Datenbank des Modells und wird bei
 * Bedarf aus dem Repository geladen.
 */
public interface MDFRichText {

	String getUUID();

	String getFileId();

	void setFileId(String fileId);

	String getCheckSum();

	void setCheckSum(String checkSum);

	/** Calculates the check sum of the content again. */
	IResultStatus<String> recalculateChecksumFromContent();

	String getPlainText();

	String getPlainTextFromContentXML();

	/**
	 * In MDFRichTextImpl these are UTF-8 bytes, LZF-compressed when isPlainTextCompressed is true.
	 */
	byte[] getPlainTextBytes();

	boolean isPlainTextCompressed();

	/**
	 * Length in UTF-8 bytes before compression, not in chars.
	 */
	int getPlainTextUncompressedLength();

	boolean hasDirectFormats();

	void setHasDirectFormats(boolean hasDirectFormats);

	MDFOutermostPackage getOutermostPackage();

	void setOutermostPackage(MDFOutermostPackage outermostPackage);

	/** Stores the rich text in the local rich text database of its model. */
	void storeMDFRichText();

	void storeContents(Map<String, byte[]> content, boolean htmlPreviewFiles);

	Map<String, byte[]> getRichTextContent();

	/**
	 * A source that fails gives an error status rather than an exception; a prohibited access
	 * still throws.
	 */
	IResultStatus<String> getRichTextContentDirectly(boolean preferLocalDatabase);

	Map<String, byte[]> getHTMLPreviewContent();

	void deleteHTMLPreviewFiles();

	/** All content files; the boolean of each tells whether it is an HTML preview file. */
	Map<String, Pair<byte[], Boolean>> getAllRichTextContent(boolean readContentFromRepository);

	/**
	 * MDFRichTextImpl treats this as getAllRichTextContent(true), which may load from the
	 * repository.
	 */
	Map<String, Pair<byte[], Boolean>> getAllRichTextContent();

	byte[] getPropertiesFile();

	void setPropertiesFile(byte[] propertiesFile);

	boolean isContentCached();

	/**
	 * Sets the loaded-from-repository flag; MDFRichTextImpl never clears it again.
	 */
	void setIsLoadFromRepository();

	/** Whether the content was loaded from the repository. */
	boolean isLoadFromRepository();

	/** Same as {@link #isLoadFromRepository()} (the name the file transfer calls). */
	default boolean isLoadedFromDatabase() {
		return isLoadFromRepository();
	}

	/** Same as {@link #isLoadFromRepository()} (the name the file manager calls). */
	default boolean wasContentLoadFromReposiotry() {
		return isLoadFromRepository();
	}

	boolean isLoadFromRepositoryEnabled();

	void markRichTextAsCandidateForCleanup();

	long calculateMemorySize();
}
