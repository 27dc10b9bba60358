package ru.jallezo.mdf.impl;

public interface MDFRichText {

	/** The text without its formatting. */
	String getPlainText();
}
