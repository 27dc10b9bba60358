package ru.jallezo.mdf.impl;

import vellavex.uuid.UUIDFactory;

/**
 * Der leere Rich-Text ohne Inhalt; {@link MDFRichTextCreator#createEmptyRichText()} liefert immer
 * dieselbe Instanz {@link #EMPTY_RICH_TEXT}.
 */
public final class EmptyMDFRichText extends MDFRichTextImpl implements IEmptyMDFRichText {

	/** The one shared empty rich text. */
	public static final EmptyMDFRichText EMPTY_RICH_TEXT = new EmptyMDFRichText();

	/**
	 * Private, so EMPTY_RICH_TEXT stays the only instance and its UUID is created once, at class
	 * load.
	 */
	private EmptyMDFRichText() {
		super("", UUIDFactory.createUUID(), null, null, false);
	}
}
