package ru.jallezo.mdf.impl;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import vellavex.utilities.Pair;

/**
 * Ein formatierter Text (Rich Text) eines Artefakts; sein Inhalt liegt in der lokalen
 * Rich-Text-Datenbank des Outermost-Packages.
 */
public interface MDFRichText {

	String getUUID();

	String getPlainText();

	MDFOutermostPackage getOutermostPackage();

	/** The files of the content by name, each with whether it is an HTML preview file. */
	Map<String, Pair<byte[], Boolean>> getAllRichTextContent();

	/** Whether the text has formats of its own. */
	boolean hasDirectFormats();

	/** The estimated memory the text takes, in bytes. */
	long calculateMemorySize();
}
